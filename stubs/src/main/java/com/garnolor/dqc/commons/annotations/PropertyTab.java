// Stand-in for the host's PropertyTab: the tab of a property in the host's designer.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyTab {
    String value();

    int priority() default 0;
}
