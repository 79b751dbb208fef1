// Stand-in for the host's ServerComponentCategory annotation: the category (a message key) a server component is listed under.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServerComponentCategory {
    String value();
}
