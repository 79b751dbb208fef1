package com.garnolor.nme.core.params;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks public runtime parameter fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NmeRuntimeParameter {

    /**
     * An empty string marks an alias as not set, since annotation members cannot default to null.
     */
    static final String NULL = "";

    /**
     * Name of the parameter.
     *
     * @return parameter name
     */
    String name();

    /**
     * Alias name of the parameter.
     *
     * @return parameter alias name
     */
    String aliasName() default NULL;
}
