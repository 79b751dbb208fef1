// Stand-in for the host's WorkflowExpression annotation: a workflow task property holding an expression over the
// workflow variables, or with semiExpression=true text with embedded expressions (see SemiExpressionDescriptor).
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WorkflowExpression {
    boolean semiExpression() default false;
}
