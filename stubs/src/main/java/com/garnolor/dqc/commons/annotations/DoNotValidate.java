// Stand-in for the host's DoNotValidate annotation: a property the host's generic validation leaves to the bean's own validate method.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DoNotValidate {
}
