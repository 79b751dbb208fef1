// Stand-in for the host's DisableProtocol annotation: the kinds of path a file property may not take.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisableProtocol {
    boolean resource() default false;
}
