/*
 * Reads and maintains per-entity counts of active and inactive records in a statistics table in
 * which each row is a signed delta, not a total. Committed batch sessions append one row per
 * touched key through updateFromSession. The read methods add up all rows of a key into fresh
 * detail objects, and sumAndCleanup compacts keys that hold several rows into one summed row.
 * Instance rows are keyed by source system and entity name with the view column left empty, while
 * master rows carry view and entity name instead.
 */
package com.garnolor.nme.internal.engine.model.statistics;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;
import com.garnolor.nme.core.model.statistics.NmeSystemEntityPair;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as the event handler that creates one statistics session per batch transaction; the session
 * collects deltas and hands them back here before commit.
 */
public class NmeModelStatistics extends NmeModelStatisticsBase implements
		INmeModelStatistics, INmeEventHandlerConfig.INmeEventHandler {

	/**
	 * Resolves stored system, view and entity names back to model objects; rows whose names the
	 * model no longer resolves are skipped on read and on compaction.
	 */
	private final INmeDataModel model;
	
	public NmeModelStatistics(INmePersistenceLayer persistence, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
		super(persistence);
		this.model = model;
	}
	
	@Override
	public Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> getInstanceStatistics() throws NmeException {
		// ok is set only after the inner read returns, so an exception reaches the finally block
		// with ok false and the transaction is rolled back instead of committed.
		INmePersistentTransaction trans = persistence.createTransaction(true);
		boolean ok = false;
		try {
			final Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> stats = getInstanceStatistics(trans);
			ok = true;
			
			return stats;
		} finally {
			if (ok) {
				trans.commit();
			} else {
				trans.rollback();
			}
		}
	}

	@Override
	public Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> getInstanceStatistics(INmePersistentTransaction transaction) throws NmeException {
		INmeTableAccessor acc = transaction.getTableAccessor(table);
		INmeDisposableIterable<INmeTableRecord> records = null;

		// Pre-filled with every instance entity of the model, each holding a zero detail per
		// source system, so entities without rows still appear with counts of 0; the LinkedHashMap
		// keeps the model's entity order.
		final LinkedHashMap<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> instanceStats = new LinkedHashMap<INmeInstanceEntity, INmeModelStatisticsInstanceEntity>();
		final Collection<INmeSourceSystem> systems = model.getInstanceLayer().getSourceSystems();

		
		for (final INmeInstanceEntity entity : model.getInstanceLayer().getEntities()) {
			instanceStats.put(entity, new NmeModelStatisticsInstanceEntity(systems));
		}
				
		try {
			// Reads the whole table, and since every row is a delta the result is the sum of all
			// rows per key: rows (+3 active, +1 inactive) and (-1 active, +1 inactive) for one
			// system and entity give 2 active and 2 inactive.
			records = acc.find(NmeSearchParameters.NO_PARAMS, ExpectedDataSize.SMALL);
			final Iterator<INmeTableRecord> iterator = records.iterator();
			while (iterator.hasNext()) {
				final INmeTableRecord rec = iterator.next();
				final INmeSourceSystem system = model.getInstanceLayer().getSourceSystemByName((String) rec.getValue(TAB_STATS_SYSTEM));
				final INmeInstanceEntity entity = model.getInstanceLayer().getEntity((String) rec.getValue(TAB_STATS_ENTITY));
				// Rows for a system or entity that the model no longer resolves are skipped rather
				// than failing the read.
				if ((system == null) || (entity == null)) {
					continue;
				}

				final NmeModelStatisticsInstanceEntity detailInstance = (NmeModelStatisticsInstanceEntity) instanceStats.get(entity);
				detailInstance.updateDetail(system, (Long) rec.getValue(TAB_STATS_ACTIVE), (Long) rec.getValue(TAB_STATS_INACTIVE));
			}
			
			return instanceStats;
		} finally {
			// The record iterable is disposed on every path, including when a cast or lookup
			// throws mid-iteration.
			DisposableHolder.safeDispose(records);
		}
	}

	@Override
	public Map<INmeMasterEntity, INmeModelStatisticsDetail> getMasterStatistics() throws NmeException {
		INmePersistentTransaction trans = persistence.createTransaction(true);
		boolean ok = false;
		try {
			final Map<INmeMasterEntity, INmeModelStatisticsDetail> stats = getMasterStatistics(trans);
			ok = true;
			
			return stats;
		} finally {
			if (ok) {
				trans.commit();
			} else {
				trans.rollback();
			}
		}
	}

	@Override
	public Map<INmeMasterEntity, INmeModelStatisticsDetail> getMasterStatistics(INmePersistentTransaction transaction) throws NmeException {
		INmeTableAccessor acc = transaction.getTableAccessor(table);
		INmeDisposableIterable<INmeTableRecord> records = null;

		// Only persistent master entities get an entry, so other kinds of master entity never
		// appear in the result.
		final LinkedHashMap<INmeMasterEntity, INmeModelStatisticsDetail> masterStats = new LinkedHashMap<INmeMasterEntity, INmeModelStatisticsDetail>();
		
		for (INmeMasterView mv : model.getMasterModel().getMasterViews()) {
			for (INmeMasterEntity type : mv.getEntities()) {
				if (!(type instanceof NmePersistentMasterEntity)) {
					continue;
				}
				
				masterStats.put(type, new NmeModelStatisticsDetail());
			}
		}
				
		try {
			records = acc.find(NmeSearchParameters.NO_PARAMS, ExpectedDataSize.SMALL);
			final Iterator<INmeTableRecord> iterator = records.iterator();
			while (iterator.hasNext()) {
				final INmeTableRecord rec = iterator.next();
				final INmeMasterView mv = model.getMasterModel().getMasterView((String) rec.getValue(TAB_STATS_VIEW));
				if (mv == null) {
					continue;
				}
				
				// Entity names are resolved within the row's view, so the same entity name in two
				// views yields two separate keys.
				final INmeMasterEntity type = mv.getEntity((String) rec.getValue(TAB_STATS_ENTITY));
				if (type == null) {
					continue;
				}

				final NmeModelStatisticsDetail detail = (NmeModelStatisticsDetail) masterStats.get(type);
				detail.update((Long) rec.getValue(TAB_STATS_ACTIVE), (Long) rec.getValue(TAB_STATS_INACTIVE));
			}
			
			return masterStats;
		} finally {
			DisposableHolder.safeDispose(records);
		}
	}
	
	/**
	 * Called from the session's prepareCommit: appends one delta row per touched instance key and
	 * per touched master entity inside the batch's own persistent transaction, then flushes the
	 * accessor. Nothing is merged with existing rows here; merging is left to sumAndCleanup.
	 */
	public void updateFromSession(INmeBatchTransactionBase transaction, NmeModelStatisticsSession session) throws NmeException {
		final INmeTableAccessor acc = transaction.getTransaction().getTableAccessor(table);
		for (Map.Entry<NmeSystemEntityPair, NmeModelStatisticsSessionBase.NmeModelStatisticsChange> entry : session.getInstanceDelta().entrySet()) {
			updateInstanceStatistics(transaction.getTransaction(), acc, entry.getKey().getEntity(), entry.getKey().getSystem(), entry.getValue());
		}
		for (Map.Entry<INmeMasterEntity, NmeModelStatisticsSessionBase.NmeModelStatisticsChange> entry : session.getMasterDelta().entrySet()) {
			updateMasterStatistics(transaction.getTransaction(), acc, entry.getKey(), entry.getValue());
		}
		
		acc.flushChanges();
	}
	
	/**
	 * Builds an instance row without a view value; that null view is what sumAndCleanup uses to
	 * tell instance rows from master rows. Active and inactive come straight from the change and
	 * may be negative.
	 */
	private static void updateInstanceStatistics(INmePersistentTransaction transaction, INmeTableAccessor acc, INmeInstanceEntity instanceType, INmeSourceSystem system, INmeModelStatisticsDetail change) throws NmeException {
		final Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put(TAB_STATS_SYSTEM, system.getName());
		dataMap.put(TAB_STATS_ENTITY, instanceType.getName());
		dataMap.put(TAB_STATS_ACTIVE, change.getActive());
		dataMap.put(TAB_STATS_INACTIVE, change.getInactive());
		
		acc.upsertRecord(null, transaction.nextId(), dataMap);
	}

	/**
	 * Builds a master row keyed by the entity's view name and its own name; the system column
	 * stays unset.
	 */
	private static void updateMasterStatistics(INmePersistentTransaction transaction, INmeTableAccessor acc, INmeMasterEntity masterType, INmeModelStatisticsDetail change) throws NmeException {
		final Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put(TAB_STATS_PK, transaction.nextId());
		dataMap.put(TAB_STATS_VIEW, masterType.getView().getName());
		dataMap.put(TAB_STATS_ENTITY, masterType.getName());
		dataMap.put(TAB_STATS_ACTIVE, change.getActive());
		dataMap.put(TAB_STATS_INACTIVE, change.getInactive());
		
		acc.upsertRecord(null, transaction.nextId(), dataMap);
	}
	
	
	@Override
	protected void sumAndCleanup() throws NmeException {
		// Holding tableRwLocker keeps two compaction runs of this object from reading the same
		// rows and each writing a sum, which would double the counts.
		synchronized (tableRwLocker) {
			final INmePersistentTransaction transaction = persistence.createTransaction(false);
			
			final INmeTableAccessor acc = transaction.getTableAccessor(table);
			INmeDisposableIterable<INmeTableRecord> records = null;
			// Per key these collect the running sum and the identity of every row read, so those
			// rows can be replaced afterwards.
			final Map<NmeSystemEntityPair, NmeModelStatisticsDetailChange> instanceStats = new HashMap<NmeSystemEntityPair, NmeModelStatisticsDetailChange>(); 
			final Map<INmeMasterEntity, NmeModelStatisticsDetailChange> masterStats = new HashMap<INmeMasterEntity, NmeModelStatisticsDetailChange>(); 
	
			boolean ok = false;
			try {
				records = acc.find(NmeSearchParameters.NO_PARAMS, ExpectedDataSize.SMALL);
				final Iterator<INmeTableRecord> iterator = records.iterator();
				while (iterator.hasNext()) {
					final INmeTableRecord rec = iterator.next();
					// A row without a view value is an instance row; any row with a view is
					// treated as a master row.
					if (rec.getValue(TAB_STATS_VIEW) == null) {
						final INmeSourceSystem system = model.getInstanceLayer().getSourceSystemByName((String) rec.getValue(TAB_STATS_SYSTEM));
						final INmeInstanceEntity type = model.getInstanceLayer().getEntity((String) rec.getValue(TAB_STATS_ENTITY));
						if ((system == null) || (type == null)) {
							continue;
						}
						final NmeSystemEntityPair key = new NmeSystemEntityPair(system, type);
						
						NmeModelStatisticsDetailChange detail = instanceStats.get(key);
						if (detail == null) {
							detail = new NmeModelStatisticsDetailChange();
							instanceStats.put(key, detail);
						}
						detail.update(rec);
					} else {
						final INmeMasterView mv = model.getMasterModel().getMasterView((String) rec.getValue(TAB_STATS_VIEW));
						if (mv == null) {
							continue;
						}
						
						final INmeMasterEntity type = mv.getEntity((String) rec.getValue(TAB_STATS_ENTITY));
						if (type == null) {
							continue;
						}

						NmeModelStatisticsDetailChange detail = masterStats.get(type);
						if (detail == null) {
							detail = new NmeModelStatisticsDetailChange();
							masterStats.put(type, detail);
						}
						detail.update(rec);
					}
				}
				
				// The iterable is released before writing through the same accessor; setting
				// records to null keeps the finally block from disposing it a second time.
				DisposableHolder.safeDispose(records);
				records = null;

				// replace several records of one key by a single summed record
				for (Map.Entry<NmeSystemEntityPair, NmeModelStatisticsDetailChange> entry : instanceStats.entrySet()) {
					final NmeModelStatisticsDetailChange detail = entry.getValue();
					// A key with only one row is already compact and is left untouched; with three
					// rows of +2, +1 and -1 active, one row of +2 active is written and the three
					// old rows are deleted.
					if (detail.hasMultipleRecords()) {
						updateInstanceStatistics(transaction, acc, entry.getKey().getEntity(), entry.getKey().getSystem(), detail);
						// The rows listed here are the ones read earlier, so the summed row just
						// written is not among them; both steps share one transaction and are
						// rolled back together on failure.
						detail.deleteOldRecords(acc);
					}
				}
				for (Map.Entry<INmeMasterEntity, NmeModelStatisticsDetailChange> entry : masterStats.entrySet()) {
					final NmeModelStatisticsDetailChange detail = entry.getValue();
					if (detail.hasMultipleRecords()) {
						updateMasterStatistics(transaction, acc, entry.getKey(), detail);
						detail.deleteOldRecords(acc);
					}
				}
	
				// ok is set only after commit succeeds, so a failing commit is also followed by
				// rollback in the finally block.
				transaction.commit();
				ok = true;
			} finally {
				DisposableHolder.safeDispose(records);
				
				if (!ok) {
					transaction.rollback();
				}
			}
		}
	}
	
	/**
	 * Holds one detail per source system for an instance entity; totals are computed on each call
	 * by adding the per-system values, e.g. systems with 2 and 5 active give an active total of 7.
	 */
	private static class NmeModelStatisticsInstanceEntity implements INmeModelStatisticsInstanceEntity {
		
		private Map<INmeSourceSystem, INmeModelStatisticsDetail> details = new HashMap<INmeSourceSystem, INmeModelStatisticsDetail>();
		
		/**
		 * Every system of the model gets a zero detail up front, so updateDetail finds an entry
		 * for any system resolved from the same instance layer.
		 */
		public NmeModelStatisticsInstanceEntity(Collection<INmeSourceSystem> systems) {
			for (INmeSourceSystem system : systems) {
				details.put(system, new NmeModelStatisticsDetail());
			}
		}
		
		public void updateDetail(INmeSourceSystem system, long active, long inactive) {
			final NmeModelStatisticsDetail detail = (NmeModelStatisticsDetail) details.get(system);
			detail.update(active, inactive);
		}
		
		@Override
		public long getActiveTotal() {
			long total = 0;
			for (final INmeModelStatisticsDetail detail : details.values()) {
				total += detail.getActive();
			}
			
			return total;
		}

		@Override
		public long getInactiveTotal() {
			long total = 0;
			for (final INmeModelStatisticsDetail detail : details.values()) {
				total += detail.getInactive();
			}
			
			return total;
		}

		@Override
		public Map<INmeSourceSystem, INmeModelStatisticsDetail> getDetails() {
			// The live map is returned, so changes made through it show up in this object.
			return details;
		}
		
	}
	
	@Override
	public INmeEventHandlerConfig.INmeEventHandlerSession createSession(INmeBatchTransactionBase transaction, INmeTaskExecutionContext taskCtx) {
		return new NmeModelStatisticsSession(this, transaction);
	}

	@Override
	public void stop() {
		
	}

	
}
