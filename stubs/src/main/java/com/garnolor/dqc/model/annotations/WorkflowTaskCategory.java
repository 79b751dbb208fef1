// Stand-in for the host's WorkflowTaskCategory annotation: the message key of a workflow task's category.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WorkflowTaskCategory {
    String value();
}
