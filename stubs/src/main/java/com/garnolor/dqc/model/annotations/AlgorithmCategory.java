// Stand-in for the host's AlgorithmCategory: the category of a step in the host's designer.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AlgorithmCategory {
    String value();

    String smallIcon() default "";
}
