// Stand-in for the host's FileName annotation: marks a property holding a file name.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FileName {
    boolean existing() default false;

    String extension() default "";
}
