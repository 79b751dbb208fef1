// Stand-in for the host's OptionName: marks the getter of an options-bean property with the name
// of its command-line option (-name=value); Getopt fills the property through its setter.
package com.garnolor.dqc.commons.getopt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OptionName {

  String value();

}
