// Stand-in for the host's IObjectFormat: the ordered columns (name and type) of a record of plan data.
package com.garnolor.dqc.expressions.model.data;

import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;

/**
 * Format of a record: its columns in order.
 */
public interface IObjectFormat {

    ObjectAttributeInfo[] getColumns();

    /** The column of the given name, null if there is none. */
    ObjectAttributeInfo getColumnByName(String name);

    /** Accessor of the given column in records of this format, null for an unknown column. */
    IObjectAttributeAccessor createBinding(String columnName);

    /** A new record of this format, all values null. */
    IObject createNewObject();
}
