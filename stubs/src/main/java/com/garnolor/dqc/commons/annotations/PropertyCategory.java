// Stand-in for the host's PropertyCategory: the category of a property in the host's designer.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyCategory {
    String value();

    int priority() default 0;
}
