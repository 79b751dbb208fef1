/*
 * Wraps one database connection as a persistence transaction, handing out table accessors, dataset
 * accessors and ids over that connection, plus a transaction id that is assigned lazily. Table
 * accessors are cached per table, flushed before the commit and disposed when the transaction
 * ends. A transaction ends through commit or rollback, or through close for read-only
 * transactions. Each of these nulls the connection, so a later commit throws while rollback and
 * close do nothing. Read-only transactions commit or roll back directly on the connection;
 * read-write ones delegate to the owning layer together with the transaction id.
 */
package com.garnolor.nme.persistence.database;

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

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbTransaction implements INmePersistentTransaction {
    private IConnection conn;
    private final DbPersistenceLayer owner;
    /**
     * One accessor per table, created on first request and reused after that; lookup relies on the
     * table objects' own equals and hashCode.
     */
    private final Map<INmePersistentTable, DbTableAccessor> accessors = new HashMap<INmePersistentTable, DbTableAccessor>();
    /**
     * May be null at construction; getTransactionId then draws a value from the default id
     * sequence on first call and keeps it.
     */
    private Long transactionId;
    private final boolean readOnly;
    private final NmeTransactionReference transactionReference;

    public DbTransaction(DbPersistenceLayer owner, IConnection conn, final Long transactionId, boolean readOnly,
                         NmeTransactionReference transactionReference) {
        this.transactionId = transactionId;
        this.owner = owner;
        this.conn = conn;
        this.readOnly = readOnly;
        this.transactionReference = transactionReference;
    }

    public boolean supportsParallelExecution() {
        return false;
    }

    public INmePrivatePersistentTransaction createParallelAccessor() {
        throw new IllegalStateException("Parallel transactions are not supported by this backend.");
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void commit() throws NmeException {
        if (conn == null) {
            throw new NmeExecutionException("Already committed / rolled back");
        }
        // Pending changes must reach the database before the commit. A flush failure is thrown
        // before the try block, so the connection stays open and rollback can still run.
        for (DbTableAccessor acc : accessors.values()) {
            acc.flushChanges();
        }
        try {
            if (readOnly) {
                conn.commitTransaction();
            } else {
                owner.commitTransaction(conn, transactionId);
            }
        } catch (SQLException e) {
             throw new NmeException(e);
        } finally {
            disposeAccessors();
            conn.safeClose();
            conn = null;
        }
    }

    public void rollback() throws NmeException {
        // Unlike commit, a call after the transaction has ended returns silently.
        if (conn == null) {
            return;
        }
        try {
            if (readOnly) {
                conn.rollbackTransaction();
            } else {
                owner.rollbackTransaction(conn, transactionId);
            }
        } catch (SQLException e) {
            throw new NmeException(e);
        } finally {
            disposeAccessors();
            conn.safeClose();
            conn = null;
        }
    }

    public void close() {
      // Only read-only transactions may be ended without a commit or rollback.
      if (!readOnly) {
          throw new IllegalStateException("Cannot call close() on read-write transaction!");
      }
      if (conn == null) {
          return;
      }
      disposeAccessors();
      conn.safeClose();
      conn = null;
    }

    /**
     * Errors from each accessor are swallowed so that every accessor is disposed and the caller
     * still closes the connection.
     */
    private void disposeAccessors() {
        for (DbTableAccessor acc : accessors.values()) {
            try {
                acc.dispose();
            } catch (Throwable e) {
                // no op
            }
        }
    }
    
    /**
     * Synchronized so that concurrent callers get the same accessor for one table. The cast
     * accepts only this backend's tables; any other type throws ClassCastException.
     */
    public synchronized INmeTableAccessor getTableAccessor(INmePersistentTable table) throws NmeException {
        try {
            DbTableAccessor acc = accessors.get(table);
            if (acc != null) {
                return acc;
            }
            acc = new DbTableAccessor(this, (DbPersistentTable)table);
            accessors.put(table, acc);
            return acc;
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    public INmeDatasetAccessor getDatasetAccessor(INmePersistentDataset dataset) {
        DbDataset dbDataset = (DbDataset) dataset;
        // A new accessor on every call, bound to the current connection; it is neither cached nor
        // disposed by this transaction.
        return new DbDatasetAccessor(dbDataset, dbDataset.getColumns(), dbDataset.getTemplateParts(), this, conn);
    }

    public long nextId() throws NmeException {
        try {
            return owner.getDbIdService().nextVal(conn);
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    public long nextId(INmeIdSequence idSequence) throws NmeException {
        // Sequences from other backends are rejected with an unchecked IllegalArgumentException
        // rather than NmeException.
        if (!(idSequence instanceof DbIdService)) {
            throw new IllegalArgumentException(idSequence + " is not " + DbIdService.class.getName());
        }
        try {
            return ((DbIdService) idSequence).nextVal(conn);
        } catch (SQLException e) {
            throw new NmeException(e);
        }
    }

    public IConnection getConnection() {
        return conn;
    }

    public long getTransactionId() throws NmeException {
        // Example: created with a null id, the first call stores nextId() and later calls return
        // that same value.
        if (transactionId != null) {
            return transactionId;
        }
        transactionId = nextId();
        return transactionId;
    }

    public NmeTransactionReference getTransactionReference() {
        return transactionReference;
    }

    public void updateVisibility() {
        throw new UnsupportedOperationException("DB persistence cannot restart transaction");
    }

    public ISerializer<Object> getXidSerializer() {
        // Transaction ids are Long values, so the serializer is built for Long.
        return SerializerFactory.getSafeSerializer(Long.class);
    }

    public String getDebugInfo() {
        return ("DBTransaction(readOnly=" + readOnly + ", tid=" + transactionId + ")");
    }
}
