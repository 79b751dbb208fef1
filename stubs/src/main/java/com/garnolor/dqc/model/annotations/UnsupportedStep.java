// Stand-in for the host's UnsupportedStep: the launch types a step cannot run in.
package com.garnolor.dqc.model.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnsupportedStep {
    com.garnolor.dqc.commons.launch.LaunchType[] value();
}
