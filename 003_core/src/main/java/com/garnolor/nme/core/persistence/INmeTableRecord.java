/*
 * A record read from a table: its xid, its column values looked up by id, and the records joined
 * to it.
 */
package com.garnolor.nme.core.persistence;

public interface INmeTableRecord {

	/**
	 * Shared zero-length array that can be returned instead of allocating a new empty array each
	 * time.
	 */
	public static final INmeTableRecord[] EMPTY_RECORDS = new INmeTableRecord[0];

	Object getXid();

	Object getValue(String columnId);

	INmeTableRecord[] getJoinedRecords();

}
