// Stand-in for the host's IParameterHandler: the values of one parameter prefix (e.g. "security", "http")
// that a plan run can read.
package com.garnolor.dqc.expressions.model.util;

public interface IParameterHandler {

    String getPrefix();

    /** The value of the key, or null. */
    String getValue(String key);
}
