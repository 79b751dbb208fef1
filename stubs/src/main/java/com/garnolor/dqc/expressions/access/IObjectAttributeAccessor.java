// Stand-in for the host's IObjectAttributeAccessor: reads and writes one column of the records of one format.
package com.garnolor.dqc.expressions.access;

import com.garnolor.dqc.expressions.model.data.IObject;

/**
 * Binding of one column of a record format: gets and sets its value in records of that format.
 */
public interface IObjectAttributeAccessor {

    Object get(IObject object);

    void set(IObject object, Object value);
}
