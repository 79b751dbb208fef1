// Stand-in for the host's WorkflowTask annotation: marks the configuration bean of a workflow task, with its icon, category and whether it runs on a server.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WorkflowTask {
    String largeIcon() default "";

    WorkflowTaskCategory category();

    boolean needsServer() default false;
}
