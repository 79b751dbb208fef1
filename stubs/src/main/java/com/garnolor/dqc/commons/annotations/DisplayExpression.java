// Stand-in for the host's DisplayExpression: how a bean of a step property is shown in the host's designer (text with ${property}).
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayExpression {
    String value();
}
