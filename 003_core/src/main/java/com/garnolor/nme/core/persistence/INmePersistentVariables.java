/*
 * Named string variables kept in the current storage: getValue reads a value, and upsertValue
 * inserts it or replaces the existing one.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.NmeException;

public interface INmePersistentVariables {

	/**
	 * Variable name to pass to getValue and upsertValue.
	 */
	public static final String VAR_TASK_VERSION = "executor.tasks.persistence.version";

	public String getValue(String name) throws NmeException;

	public void upsertValue(String name, String value) throws NmeException;
}
