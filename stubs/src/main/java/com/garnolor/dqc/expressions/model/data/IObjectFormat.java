// Stand-in for the host's IObjectFormat: the ordered columns (name and type) of a record of plan data.
package com.garnolor.dqc.expressions.model.data;

/**
 * Format of a record: its columns in order.
 */
public interface IObjectFormat {

    ObjectAttributeInfo[] getColumns();
}
