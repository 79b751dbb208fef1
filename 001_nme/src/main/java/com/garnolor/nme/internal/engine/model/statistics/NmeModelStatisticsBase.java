/*
 * Defines the statistics table and its column names, and runs compaction of that table at startup
 * and again after a set number of committed transactions. The constructor registers the table with
 * the persistence layer; init calls the subclass's sumAndCleanup only when the persistence layer
 * is in read-write mode, and transactionCommitted counts commits and starts compaction on a
 * background thread. NmeModelStatisticsDetailChange collects the sum of rows for one key together
 * with the identity of each row, so those rows can later be deleted.
 */
package com.garnolor.nme.internal.engine.model.statistics;

import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.util.NmeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NmeModelStatisticsBase {
	private static final String TAB_STATS = "_stats";
	
	static final String TAB_STATS_PK = "pk";
	static final String TAB_STATS_ENTITY = "entity";
	static final String TAB_STATS_SYSTEM = "system";
	static final String TAB_STATS_VIEW = "mview";
	static final String TAB_STATS_ACTIVE = "active";
	static final String TAB_STATS_INACTIVE = "inactive";
	
	protected final INmePersistentTable table;
	
	/**
	 * Package-visible so the subclass can serialise its compaction runs on it.
	 */
	final Object tableRwLocker = new Object();

	protected final INmePersistenceLayer persistence;
	
	/**
	 * Guarded by dirtyLocker; counts commits since the last compaction was started.
	 */
	private int dirtyCount = 0;
	private static final int MAX_DIRTY_COUNT = NmeRuntimeParameters.STATISTICS_MAX_DIRTY_COUNT;
	private final Object dirtyLocker = new Object();
	
	NmeModelStatisticsBase(INmePersistenceLayer persistence) throws NmeException {
		this.persistence = persistence;

		final List<INmePersistentColumn> cols = new ArrayList<>();
		cols.add(new NmePersistentColumnImpl(TAB_STATS_PK, EntityColumnType.LONG_INT));
		cols.add(new NmePersistentColumnImpl(TAB_STATS_ENTITY, EntityColumnType.STRING, 100));
		cols.add(new NmePersistentColumnImpl(TAB_STATS_SYSTEM, EntityColumnType.STRING, 100));
		cols.add(new NmePersistentColumnImpl(TAB_STATS_VIEW, EntityColumnType.STRING, 100));
		cols.add(new NmePersistentColumnImpl(TAB_STATS_ACTIVE, EntityColumnType.LONG_INT));
		cols.add(new NmePersistentColumnImpl(TAB_STATS_INACTIVE, EntityColumnType.LONG_INT));
		// pk is the primary key column; all other columns are plain values.
		table = this.persistence.registerTable(TAB_STATS, cols, TAB_STATS_PK, Collections.emptyList());
	}
	
	public void init() throws NmeException {
		if (persistence.getReadWriteMode() == INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
			sumAndCleanup();
		}
	}
	
	protected abstract void sumAndCleanup() throws NmeException;
	
	/**
	 * Once the counter reaches MAX_DIRTY_COUNT it is reset to zero inside the lock, so one thread
	 * is started per threshold crossing; the compaction itself runs outside dirtyLocker so
	 * committing threads are not held up by it.
	 */
	void transactionCommitted() {
		synchronized (dirtyLocker) {
			++dirtyCount;
			
			if (dirtyCount < MAX_DIRTY_COUNT) {
				return;
			}
			
			dirtyCount = 0;
		}
		
		// Failures are only logged: the rows stay as they are and a later run can compact them.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					sumAndCleanup();
				} catch (Throwable t) {
					NmeLog.warn(NmeModelStatisticsBase.class, "Failed to sumAndCleanup", t);
				}
			}
		};
		final Thread sumThread = new Thread(r);
		// A daemon thread does not keep the JVM alive if compaction is still running at shutdown.
		sumThread.setDaemon(true);
		sumThread.start();
	}
	
	protected static class NmeModelStatisticsDetailChange implements INmeModelStatisticsDetail {
		private final NmeModelStatisticsDetail detail = new NmeModelStatisticsDetail();
		/**
		 * Each entry is the pair {xid, pk} of one row read, the two values deleteRecord receives
		 * to remove that row.
		 */
		private final List<Object[]> xidPks = new ArrayList<>();
		
		public void update(INmeTableRecord rec) {
			detail.update((Long) rec.getValue(TAB_STATS_ACTIVE), (Long) rec.getValue(TAB_STATS_INACTIVE));
			
			xidPks.add(new Object[] {rec.getXid(), rec.getValue(TAB_STATS_PK)});
		}

		boolean hasMultipleRecords() {
			return xidPks.size() > 1;
		}
		
		void deleteOldRecords(INmeTableAccessor acc) throws NmeException {
			for (Object[] xidPk : xidPks) {
				acc.deleteRecord(xidPk[0], xidPk[1]);
			}
		}

		@Override
		public long getActive() {
			return detail.getActive();
		}

		@Override
		public long getInactive() {
			return detail.getInactive();
		}
		
	}
	
}
