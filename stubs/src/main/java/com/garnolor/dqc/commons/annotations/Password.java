// Stand-in for the host's Password annotation: marks a property holding a password (to be stored
// encrypted when encrypt is true).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Password {
    boolean encrypt() default false;
}
