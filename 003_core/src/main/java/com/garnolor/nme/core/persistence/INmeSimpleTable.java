/*
 * Record access to one named table: counting, lookup by primary key, filtered lists with optional
 * paging and ordering, a disposable streaming find, and inserts and updates of single records.
 * Search filters here are plain column-to-value maps rather than NmeSearchParameters. For batches
 * of updates, createUpdater takes a column subset and returns a disposable updater; records are
 * fed to it with addRecordUpdate, and finish completes the batch.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface INmeSimpleTable {
	
	String getName();

	/**
	 * Returns an int, unlike the long counts of the transactional table and dataset accessors.
	 */
	int count() throws NmeException;

	/**
	 * @param pk primary key
	 * @return the record with the given primary key
	 * @throws NmeException
	 */
	INmeTableRecord findByPk(Object pk) throws NmeException;
	
	List<INmeTableRecord> findList(Map<String, Object> searchParams) throws NmeException;
	
	List<INmeTableRecord> findList(Map<String, Object> searchParams, long offset, int limit, NmeOrderDefinition order) throws NmeException;

	INmeDisposableIterable<INmeTableRecord> find(Map<String, Object> searchParams, NmeOrderDefinition order) throws NmeException;
	
	void insertRecord(Map<String, Object> values) throws NmeException;
	
	void updateRecord(Object pk, Map<String, Object> values) throws NmeException;

	INmeSimpleTableUpdater createUpdater(Collection<String> columnSubset) throws NmeException;

	public interface INmeSimpleTableUpdater extends IDisposableHandler {

		void addRecordUpdate(Object pk, Map<String, Object> values) throws NmeException;

		void finish() throws NmeException;

	}
}
