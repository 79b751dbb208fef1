// Stand-in for the host's DynamicValueList: the provider of the values offered for a property in the host's designer.
package com.garnolor.dqc.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DynamicValueList {
    String parameter();

    String source();
}
