/*
 * Unit of work against a persistence layer. It hands out table and dataset accessors, issues ids
 * from the default sequence or a given one, and offers commit, rollback and close. When
 * supportsParallelExecution is true, createParallelAccessor returns a private transaction that is
 * released through its own dispose. getTransactionReference describes which transactions this one
 * can see.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;

public interface INmePersistentTransaction {

	INmePrivatePersistentTransaction createParallelAccessor() throws NmeException;

	boolean supportsParallelExecution();

	INmeTableAccessor getTableAccessor(INmePersistentTable table) throws NmeException;

	INmeDatasetAccessor getDatasetAccessor(INmePersistentDataset dataset) throws NmeException;

	/**
	 * Does nothing by default.
	 */
	default void flushChanges() throws NmeException {
	}

	void commit() throws NmeException;

	void rollback() throws NmeException;

	void close();

	long nextId() throws NmeException;

	long nextId(INmeIdSequence sequence) throws NmeException;

	long getTransactionId() throws NmeException;

	NmeTransactionReference getTransactionReference() throws NmeException;

	void updateVisibility() throws NmeException;

	boolean isReadOnly();

	ISerializer<Object> getXidSerializer();

	String getDebugInfo();
}
