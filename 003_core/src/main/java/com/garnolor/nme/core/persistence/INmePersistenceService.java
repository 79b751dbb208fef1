/*
 * Basic storage services that the full persistence layer inherits: id generators identified by a
 * unique name, simple tables registered with their columns and one named index over a set of
 * columns, and the persistent variables of the current storage.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.NmeException;

import java.util.Collection;
import java.util.List;

public interface INmePersistenceService {

	INmeIdGenerator createIdGenerator(String uniqueName) throws NmeException;

	INmeSimpleTable registerSimpleTable(String tableName, List<INmePersistentColumn> columns, String indexName,
			Collection<String> indexedColumns) throws NmeException;

	/**
	 * Returns interface for persistent variables associated with current storage.
	 */
	INmePersistentVariables getPersistentVariables();
}
