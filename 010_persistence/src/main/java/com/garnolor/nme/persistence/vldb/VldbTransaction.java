/*
 * Wraps one database connection as a transaction on a versioned store: table accessors are created
 * on first use and cached per table, parallel private sub-transactions are spawned from it, and
 * commit, rollback or close dispose them before closing the connection. For read-write
 * transactions, the xid pairs written by each accessor and sub-transaction are merged per table
 * into capped lists, which the owning layer reads with getWrittenRecordsXids once it is told of
 * commit or rollback. Visibility comes from the resolver given at construction until
 * updateVisibility replaces it. Ending the transaction nulls the connection, after which commit
 * throws and rollback returns at once.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.persistence.database.DbDataset;
import com.garnolor.nme.persistence.database.DbDatasetAccessor;
import com.garnolor.nme.persistence.database.DbIdService;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;
import com.garnolor.nme.util.NmeLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VldbTransaction implements INmePersistentTransaction, IVldbTransaction {
	
	/**
	 * Cap on the summed count of xid pairs per table; once a table's total reaches it, that
	 * table's in-memory list is dropped and only the count is kept.
	 */
	private static final int LTC_XID_MEMORY_SIZE = VldbPersistenceParameters.LTC_XID_MEMORY_SIZE_TABLE;
	
	
	
	/**
	 * Not final because ending the transaction sets it to null, and null is the "already ended"
	 * marker checked by commit, rollback and close.
	 */
	private IConnection conn;

	private final VldbPersistenceLayer owner;

	/**
	 * One accessor per table, filled only by the synchronized getTableAccessor; commit, flush and
	 * dispose iterate it without that lock.
	 */
	private final Map<INmePersistentTable, VldbTableAccessor> accessors = new HashMap<INmePersistentTable, VldbTableAccessor>();
	/**
	 * May start null, in which case getTransactionId allocates it from the id service on first
	 * request.
	 */
	private Long transactionId;
	
	private final boolean readOnly;
	private final VldbVisibilityResolver visibilityResolver;
	/**
	 * Guarded by synchronizing on the list itself, because sub-transactions are added and removed
	 * from different calls.
	 */
	private final List<VldbPrivateTransaction> subTransactions = new ArrayList<VldbPrivateTransaction>();

	private final IVldbCollectorSeparationStrategy separationStrategy;
	/**
	 * Null for read-only transactions; every path that touches it first checks readOnly or null.
	 */
	private final VldbWrittenRecordsXids writtenRecordsXids;
	
	/**
	 * Makes collection run once, since a failed commit can reach the rollback path in finally
	 * after already collecting.
	 */
	private boolean writtenRecordsXidsCollected = false;
	
	private boolean preparedForVisibilitycondition = false;
	/**
	 * Set by updateVisibility and then preferred over the constructor's resolver.
	 */
	private VldbVisibilityResolver visibilityResolverForRestart = null;
	
	VldbTransaction(VldbPersistenceLayer owner, IConnection conn,
			boolean readOnly, VldbVisibilityResolver visibilityResolver) {
		super();
		this.owner = owner;
		this.conn = conn;
		this.readOnly = readOnly;
		this.visibilityResolver = visibilityResolver;
		transactionId = visibilityResolver.getCurrentTransactionId();
		
		this.separationStrategy = owner.getCollectorSeparationStrategy();
		if (readOnly) {
			writtenRecordsXids = null;
		} else {
			writtenRecordsXids = new VldbWrittenRecordsXids();
		}
	}

	@Override
	public boolean supportsParallelExecution() {
		return !readOnly;
	}

	@Override
	public INmePrivatePersistentTransaction createParallelAccessor()
			throws NmeException {
		VldbPrivateTransaction tran = new VldbPrivateTransaction(owner, this);
		synchronized (subTransactions) {
			subTransactions.add(tran);
			if (subTransactions.size() == 1) {
				owner.registerHeartBeatTransaction(this);
			}
		}
		return tran;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	
	@Override
	public void commit() throws NmeException {
		if (conn == null) {
			throw new NmeExecutionException("Already committed / rolled back");
		}
		disposeSubtransactions();

		for (VldbTableAccessor acc: accessors.values()) {
			acc.flushChanges();
		}

		boolean ok = false;
		try {
			conn.commitTransaction();
			if (!readOnly) {
				collectWrittenRecordsXids();
				owner.transactionCommitted(this, transactionId, conn);
			}
			ok = true;
		} catch (SQLException e) {
			throw new NmeException(e);
		} finally {
			// Failures here are only logged so that the exception from the try block is the one
			// that propagates.
			if (!ok && !readOnly) {
				try {
					collectWrittenRecordsXids();
					owner.transactionRolledBack(this, transactionId, conn);
				} catch (Throwable t) {
					NmeLog.warn(VldbTransaction.class, "Failed to commit transaction", t);
				}
			}
			disposeAccessors();
			
			conn.safeClose();
			conn = null;
		}				
	}

	/**
	 * Copies under the lock and disposes outside it, so the list can change while each
	 * sub-transaction is disposed without breaking the iteration.
	 */
	private void disposeSubtransactions() throws NmeException {
		ArrayList<VldbPrivateTransaction> trans;
		synchronized (subTransactions) {
			trans = new ArrayList<VldbPrivateTransaction>(subTransactions);
		}
		for (VldbPrivateTransaction t: trans) {
			t.dispose();
		}
	}

	@Override
	public void rollback() throws NmeException {
		if (conn == null) {
			return;
		}
		try {
			disposeSubtransactions();
		} catch (NmeException e) {
			//ignore
		}

		try {
			if (!readOnly) {
				collectWrittenRecordsXids();
				owner.transactionRolledBack(this, transactionId, conn);
			}
			conn.commitTransaction();
		} catch (SQLException e) {
			throw new NmeException(e);
		} finally {
			disposeAccessors();
			
			conn.safeClose();
			conn = null;
		}						
	}

	@Override
	public void close() {
		if (!readOnly) {
			throw new IllegalStateException("Cannot call close() on read-write transaction!");
		}
		if (conn == null) {
			return;
		}
		try {
			disposeSubtransactions();
		} catch (NmeException e) {
			//ignore
		}
		disposeAccessors();
		conn.safeClose();
		conn = null;
	}
	
	
	/**
	 * Each accessor is disposed separately and failures are logged, so one bad accessor does not
	 * stop the others.
	 */
	private void disposeAccessors() {
		for (VldbTableAccessor acc: accessors.values()) {
			try {
				acc.dispose();
			} catch (Throwable t) {
				NmeLog.warn(VldbTransaction.class, "Failed to dispose accessor", t);
			}
		}
	}

	private void collectWrittenRecordsXids() {
		if (writtenRecordsXidsCollected) {
			return;
		}
		for (VldbTableAccessor acc: accessors.values()) {
			writtenRecordsXids.add(acc);
		}
		writtenRecordsXidsCollected = true;
	}
	
	@Override
	public synchronized INmeTableAccessor getTableAccessor(
			INmePersistentTable table) throws NmeException {
		try {
			VldbTableAccessor acc = accessors.get(table);
			if (acc != null) {
				return acc;
			}
			acc = new VldbTableAccessor(this, (VldbPersistentTable) table, owner.getCommands());
			accessors.put(table, acc);
			return acc;
		} catch (SQLException e) {
			throw new NmeException(e);
		}
	}
	
	@Override
	public INmeDatasetAccessor getDatasetAccessor(INmePersistentDataset dataset) {
		DbDataset dbDataset = (DbDataset) dataset;
		return new DbDatasetAccessor(dbDataset, dbDataset.getColumns() , dbDataset.getTemplateParts(), this, conn);
	}

	@Override
	public long nextId() throws NmeException {
		try {
			return owner.getDbIdService().nextVal(conn);
		} catch (SQLException e) {
			throw new NmeException(e);
		}
	}
	
	@Override
	public long nextId(INmeIdSequence idSequence) throws NmeException {
		if (!(idSequence instanceof DbIdService)) {
			throw new IllegalArgumentException(idSequence + " is not " + DbIdService.class.getName());
		}
		
		try {
			return ((DbIdService) idSequence).nextVal(conn);
		} catch (SQLException e) {
			throw new NmeException(e);
		}		
	}

	@Override
	public IConnection getConnection() {
		return conn;
	}

	@Override
	public long getTransactionId() throws NmeException {
		if (transactionId != null) {
			return transactionId;
		}
		transactionId = nextId();
		return transactionId;
	}

	@Override
	public NmeTransactionReference getTransactionReference() {
		return visibilityResolver.getTransactionReference();
	}

	@Override
	public VldbVisibilityResolver getVisibilityResolver() {
		if (visibilityResolverForRestart != null) {
			return visibilityResolverForRestart;
		}
		return visibilityResolver;
	}
	
	
	@Override
	public void prepareForVisibilityCondition() {
		if (!preparedForVisibilitycondition) {
			getVisibilityResolver().prepareForVisibilityCondition(conn);
		}
		preparedForVisibilitycondition = true;
	}

	@Override
	public void updateVisibility() throws NmeException {
		visibilityResolverForRestart = owner.getCurrentVisibilityResolver(transactionId);
		preparedForVisibilitycondition = false;
		for (VldbTableAccessor acc: accessors.values()) {
			acc.updateVisibility(visibilityResolverForRestart);
		}
	}
	
	
	/**
	 * Besides the heartbeat bookkeeping, merges the departing sub-transaction's written xids into
	 * this transaction's collection, under the same lock.
	 */
	public void removeSubTransaction(VldbPrivateTransaction tran) {
		synchronized (subTransactions) {
			subTransactions.remove(tran);			
			if (subTransactions.isEmpty()) {
				owner.unregisterHeartBeatTransaction(this);
			}
			
			if (writtenRecordsXids != null) {
				writtenRecordsXids.add(tran);
			}
		}
	}

	@Override
	public void flushChanges() throws NmeException {
		flush();
	}

	/**
	 * Flushes every accessor and commits the main connection, which stays open, so the changes
	 * become durable before the transaction ends.
	 */
	void flush() throws NmeException {
		try {
			for (VldbTableAccessor acc: accessors.values()) {
				acc.flushChanges();
			}
			conn.commitTransaction();
		} catch (SQLException e) {
			throw new NmeException("Failed to flush/commit main connection", e);
		}
	}

	/**
	 * Valid only after commit or rollback has collected; a read-only transaction never collects,
	 * so this always throws for it.
	 */
	VldbWrittenRecordsXids getWrittenRecordsXids() {
		if (!writtenRecordsXidsCollected) {
			throw new IllegalStateException("Transaction has not collected writtenRecordsXids yet");
		}
		return writtenRecordsXids;
	}

	@Override
	public ISerializer<Object> getXidSerializer() {
		// Xids are serialized as Long values.
		return SerializerFactory.getSafeSerializer(Long.class);
	}

	@Override
	public IVldbCollectorSeparationStrategy getCollectorSeparationStrategy() {
		return separationStrategy;
	}

	@Override
	public String getDebugInfo() {
		return "VldbTransaction(readOnly=" + readOnly + ", tid=" + transactionId + ", visibilityResolver=" + visibilityResolver.getDebugInfo() + ")";
	}

	/**
	 * Per-table merge of the xid pair lists reported by accessors; accessors reporting null are
	 * skipped.
	 */
	public static class VldbWrittenRecordsXids {
		
		private final Map<INmePersistentTable, VldbXidPairList> allXids = new HashMap<INmePersistentTable, VldbXidPairList>();
		
		
		public void add(VldbPrivateTransaction tran) {
			for (VldbTableAccessor acc: tran.getAccessors()) {
				add(acc);
			}
		}

		public void add(VldbTableAccessor acc) {
			if (acc.getWrittenRecordsXids() != null) {
				VldbXidPairList recsXids = allXids.get(acc.getTable());
				if (recsXids == null) {
					recsXids = new VldbXidPairList();
					allXids.put(acc.getTable(), recsXids);
				}
				recsXids.add(acc.getWrittenRecordsXids());
			}
		}
		
		public VldbXidPairList getByTable(INmePersistentTable table) {
			return allXids.get(table);
		}

		/**
		 * Counts only pairs still held in memory; a table whose list was dropped for exceeding the
		 * cap adds nothing, though its total count may be large.
		 */
		public long getMemoryCount() {
			long count = 0;
			for (VldbXidPairList xpl: allXids.values()) {
				if (xpl.getList() != null) {
					count += xpl.getList().size();
				}
			}

			return count;
		}
		
	}
	
	/**
	 * Keeps a running total of pairs alongside the pairs themselves; a null list means the total
	 * passed the cap and only the count is valid.
	 */
	public static class VldbXidPairList{
		
		private long totalCount;
		private List<VldbXidPair> xidPairs;
		
		public VldbXidPairList() {
			this.xidPairs = new ArrayList<VldbTransaction.VldbXidPair>(LTC_XID_MEMORY_SIZE);
		}
		
		public VldbXidPairList(long totalCount, List<VldbXidPair> xidPairs) {
			this.totalCount = totalCount;
			this.xidPairs = xidPairs;
		}

		/**
		 * The total is raised before the check: with a cap of 100, a list holding 60 that receives
		 * 50 reaches 110, so the list becomes null and stays null while later adds only grow the
		 * count.
		 */
		public void add(VldbXidPairList list) {
			totalCount += list.totalCount;
			if (xidPairs != null) {
				if (totalCount < LTC_XID_MEMORY_SIZE) {
					xidPairs.addAll(list.xidPairs);
				} else {
					xidPairs = null;
				}
			}
		}
		
		public List<VldbXidPair> getList() {
			return xidPairs;
		}
		
		public long getTotalCount() {
			return totalCount;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("VldbXidPairList [");
			sb.append("totalCount=").append(totalCount).append(", xidPairs=");
			if (xidPairs != null) {
				for (VldbXidPair xidPair: xidPairs) {
					sb.append(xidPair.getOldXid()).append(",").append(xidPair.getNewXid()).append("; ");
				}
			}
			return sb.toString();
		}
		
	}
	/**
	 * Immutable pair of an old and a new xid.
	 */
	public static class VldbXidPair {
		
		private final long oldXid;
		private final long newXid;
		public VldbXidPair(long oldXid, long newXid) {
			super();
			this.oldXid = oldXid;
			this.newXid = newXid;
		}
		public long getOldXid() {
			return oldXid;
		}
		public long getNewXid() {
			return newXid;
		}
		
		@Override
		public String toString() {
			return "VldbXidPair [" + oldXid + "," + newXid + "]";
		}
		
	}

}
