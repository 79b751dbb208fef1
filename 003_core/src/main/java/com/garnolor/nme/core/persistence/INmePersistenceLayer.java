/*
 * Contract of a storage backend. On top of the id generators, simple tables and variables it
 * inherits, it registers tables and datasets, creates id sequences and transactions, and switches
 * between read-only and read-write modes. It also exposes its data source, prefix, storage key and
 * runtime parameters. registerDataset receives a tableResolver function that maps a String to a
 * persistent table. stop does nothing unless a layer overrides it.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface INmePersistenceLayer extends INmePersistenceService {

	INmePersistentTable registerTable(String tableName, List<INmePersistentColumn> columns, String indexName,
			Collection<String> indexedColumns) throws NmeException;

	INmeIdSequence createIdSequence(String sequenceName) throws NmeException;

	INmePersistentDataset registerDataset(String datasetName, List<INmePersistentColumn> columns, String indexName,
			Function<String, INmePersistentTable> tableResolver) throws NmeException;

	INmePersistentTransaction createTransaction(boolean readOnly) throws NmeException;

	void onStartupComplete() throws NmeException;

	default void stop() {
	}

	void switchToRO() throws NmeException;

	void switchToRW() throws NmeException;

	INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode();

	/**
	 * By default every command is rejected with an IllegalArgumentException naming the
	 * implementing class and the command. A layer that accepts commands must override this
	 * together with isOnlineCtlCommandSupported.
	 */
	default void executeOnlineCtlCommand(String command, String[] args) {
		throw new IllegalArgumentException(
				this.getClass().getSimpleName() + " does not support command " + command);
	}

	/**
	 * Defaults to false for every command, consistent with the default executeOnlineCtlCommand,
	 * which always throws.
	 */
	default boolean isOnlineCtlCommandSupported(String command) {
		return false;
	}

	/**
	 * @return persistence layer runtime parameters
	 */
	Map<String,Object> getRuntimeParameters();

	IDataSource getDataSource();

	String getPrefix();

	String getDataStorageUniqueKey();

	/**
	 * Returns null by default, so callers must handle a layer that reports no status.
	 */
	default INmePersistenceStatus getStatus() {
		return null;
	}

	/**
	 * Status view made of named variables, action names that can be triggered through doAction,
	 * and lines of debug information.
	 */
	public static interface INmePersistenceStatus {

		public Map<String,Object> getVariables();

		public Collection<String> getActionNames();

		public void doAction(String action);

		public List<String> getDebugInfo();
	}
}
