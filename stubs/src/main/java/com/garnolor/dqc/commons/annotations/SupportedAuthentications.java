// Stand-in for the host's SupportedAuthentications: the authentications a server property accepts.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SupportedAuthentications {
    String[] value();
}
