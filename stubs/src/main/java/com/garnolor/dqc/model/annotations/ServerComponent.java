// Stand-in for the host's ServerComponent annotation: marks a server component bean, with its category and start order.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerComponent {
    ServerComponentCategory category();

    int order() default 0;
}
