// Stand-in for the host's DisplayPriority: the order of a property in the host's designer.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayPriority {
    int priority();
}
