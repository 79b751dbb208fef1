// Stand-in for the host's Column: a property naming a column of the step's input.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    com.garnolor.dqc.commons.type.DataTypeEnum[] expectedColumnTypes() default {};
}
