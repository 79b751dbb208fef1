// Stand-in for the host's IObjectSourceProvider: a type of the host's expression object model (records of plan data).
package com.garnolor.dqc.expressions.model.data;

/**
 * Part of the host's expression object model.
 */
public interface IObjectSourceProvider {

    /** The sources, in the order of the records an expression is evaluated on. */
    IObjectSource[] getSources();
}
