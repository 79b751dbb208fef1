// Stand-in for the host's FillColumn: a property filled with a column name by the host's designer.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FillColumn {
}
