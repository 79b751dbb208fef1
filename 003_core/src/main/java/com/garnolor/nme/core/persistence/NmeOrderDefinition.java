/*
 * Immutable ordering by one column name and one sort direction. Some default overloads in the
 * table accessor pass null in place of an instance.
 */
package com.garnolor.nme.core.persistence;

public class NmeOrderDefinition {

	private final String columnName;
	private final NmeSortType sortType;

	public NmeOrderDefinition(String columnName, NmeSortType sortType) {
		this.columnName = columnName;
		this.sortType = sortType;
	}

	public String getColumnName() {
		return columnName;
	}

	public NmeSortType getSortType() {
		return sortType;
	}

}
