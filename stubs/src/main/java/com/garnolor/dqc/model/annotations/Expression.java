// Stand-in for the host's Expression: a property holding an expression.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Expression {
    boolean simple() default false;

    com.garnolor.dqc.commons.type.DataTypeEnum returnType() default com.garnolor.dqc.commons.type.DataTypeEnum.STRING;
}
