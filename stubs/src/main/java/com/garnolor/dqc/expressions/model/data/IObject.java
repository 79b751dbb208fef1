// Stand-in for the host's IObject: a type of the host's expression object model (records of plan data).
package com.garnolor.dqc.expressions.model.data;

/**
 * Part of the host's expression object model.
 */
public interface IObject {

    /** A copy of the record. */
    IObject createCopy();

    /** Format of the record. */
    IObjectFormat getRecordFormat();
}
