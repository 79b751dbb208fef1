// Stand-in for the host's Algorithm: marks a step configuration class of the plan engine.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Algorithm {
    String largeIcon() default "";

    AlgorithmCategory category();
}
