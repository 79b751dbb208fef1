// Stand-in for the host's IRecord: one record flowing through a plan, its values held by column index
// of its record format, with the id of the record it stems from; expressions read it as an IObject.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.expressions.model.data.IObject;

/**
 * A plan record. Values are reached through bindings of its format.
 */
public interface IRecord extends IObject {

    long getRecordId();

    void setRecordId(long id);

    Object internalGet(int index);

    void internalSet(int index, Object value);

    @Override
    IRecordFormat getRecordFormat();
}
