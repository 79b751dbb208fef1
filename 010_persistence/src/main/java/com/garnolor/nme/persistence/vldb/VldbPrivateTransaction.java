/*
 * Works as a sub-transaction that shares its parent VldbTransaction's transaction id, read-only
 * flag, visibility resolver and xid serializer, but runs on its own transactional connection
 * opened in the constructor. Table accessors are created on first use and cached per table, while
 * dataset accessors are created fresh on each call over the same connection. dispose is the only
 * way to end it: it detaches from the parent, flushes all cached accessors, commits, then disposes
 * them and closes the connection. commit, rollback, close and updateVisibility all throw. Default
 * id generation and parallel accessors are delegated to the parent.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.persistence.database.DbDataset;
import com.garnolor.nme.persistence.database.DbDatasetAccessor;
import com.garnolor.nme.persistence.database.DbIdService;
import com.garnolor.nme.persistence.vldb.tran.IVldbCollectorSeparationStrategy;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Private transaction.
 *
 */
public class VldbPrivateTransaction implements INmePrivatePersistentTransaction, IVldbTransaction {
    /**
     * Set to null by dispose, which then marks the transaction as ended; getConnection returns
     * null afterwards.
     */
    private IConnection conn;
    /**
     * One accessor per table, reused until dispose, which flushes and disposes every entry.
     */
    private final Map<INmePersistentTable, VldbTableAccessor> accessors = new HashMap<>();
    private Long transactionId;
    private final boolean readOnly;
    private final VldbVisibilityResolver visibilityResolver;
    private final VldbTransaction delegate;
    private final IVldbCollectorSeparationStrategy separationStrategy;
    private final VldbPersistenceLayer owner;

    /**
     * A failure to obtain the connection is wrapped in NmeException, and no transaction object is
     * produced.
     */
    public VldbPrivateTransaction(VldbPersistenceLayer owner, VldbTransaction delegate) throws NmeException {
        this.owner = owner;
        this.separationStrategy = owner.getCollectorSeparationStrategy();
        this.delegate = delegate;
        this.transactionId = delegate.getTransactionId();
        this.readOnly = delegate.isReadOnly();
        this.visibilityResolver = delegate.getVisibilityResolver();

        try {
            // create transactional connection!
            this.conn = owner.getDataSource().getTransactionalConnection();
        }
        catch (SQLException e) {
            throw new NmeException(e);
        }
    }



    @Override
    public INmeTableAccessor getTableAccessor(INmePersistentTable table) throws NmeException {
        try {
            VldbTableAccessor acc = this.accessors.get(table);
            if (acc != null) {
                return acc;
            }
            // The cast requires a VldbPersistentTable; any other implementation fails with
            // ClassCastException.
            acc = new VldbTableAccessor(this, (VldbPersistentTable) table, this.owner.getCommands());
            this.accessors.put(table, acc);
            return acc;
        }
        catch (SQLException e) {
            throw new NmeException(e);
        }
    }
    @Override
    public INmeDatasetAccessor getDatasetAccessor(INmePersistentDataset dataset) {
        DbDataset dbDataset = (DbDataset) dataset;
        // These accessors are not stored in the accessors map, so dispose neither flushes nor
        // disposes them.
        return new DbDatasetAccessor(dbDataset, dbDataset.getColumns(), dbDataset.getTemplateParts(), this, this.conn);
    }
    public Collection<VldbTableAccessor> getAccessors() {
        return this.accessors.values();
    }

    /**
     * A second call returns at once because conn is already null.
     */
    public void dispose() throws NmeException {
        if (this.conn == null) {
            return;
        }

        // Detaching from the parent happens first, so it takes effect even if the flush or commit
        // below fails.
        this.delegate.removeSubTransaction(this);

        try {
            // flush...
            for (VldbTableAccessor acc : this.accessors.values()) {
                // Flushing before the commit makes sure buffered changes from every accessor are
                // included in it.
                acc.flushChanges();
            }
            // commit!
            this.conn.commitTransaction();
        }
        catch (SQLException e) {
            throw new NmeException(e);
        }
        finally {
            // Runs whether or not flush and commit succeeded; accessor errors are swallowed so
            // the connection is always closed and cleared.
            disposeAccessors();
            this.conn.safeClose();
            this.conn = null;
        }
    }
    private void disposeAccessors() {
        // just close them
        // they can not have any pending changes unless a flush failed
        // (close should throw exception)
        for (VldbTableAccessor acc : this.accessors.values()) {
            try {
                acc.dispose();
            }
            catch (Throwable t) {
            }
        }
    }

    @Override
    public void commit() {
        // Ending the transaction must go through dispose, which commits on its own.
        throw new IllegalStateException("cannot commit private connection");
    }
    @Override
    public void rollback() {
        throw new IllegalStateException("cannot rollback private connection");
    }
    @Override
    public void close() {
        throw new IllegalStateException("cannot close private connection");
    }

    @Override
    public INmePrivatePersistentTransaction createParallelAccessor() throws NmeException {
        // Parallel accessors come from the parent, so they are siblings of this transaction, not
        // children.
        return this.delegate.createParallelAccessor();
    }

    @Override
    public long getTransactionId() {
        return this.transactionId;
    }



    @Override
    public NmeTransactionReference getTransactionReference() {
        return this.visibilityResolver.getTransactionReference();
    }
    @Override
    public void updateVisibility() {
        throw new UnsupportedOperationException("Cannot restart private transaction");
    }


    @Override
    public boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    public long nextId() throws NmeException {
        return this.delegate.nextId();
    }
    @Override
    public long nextId(INmeIdSequence idSequence) throws NmeException {
        // Only DbIdService sequences are accepted, and their next value is read on this private
        // connection, whereas nextId() asks the parent.
        if (!(idSequence instanceof DbIdService)) {
            throw new IllegalArgumentException(idSequence + " is not " + DbIdService.class.getName());
        }
        try {
            DbIdService sequence = (DbIdService) idSequence;
            return sequence.nextVal(this.conn);
        }
        catch (SQLException e) {
            throw new NmeException(e);
        }
    }



    @Override
    public boolean supportsParallelExecution() {
        return true;
    }



    @Override
    public IConnection getConnection() {
        return this.conn;
    }
    @Override
    public VldbVisibilityResolver getVisibilityResolver() {
        return this.visibilityResolver;
    }

    @Override
    public void prepareForVisibilityCondition() {
        // The preparation runs on this private connection, not on the parent's.
        this.visibilityResolver.prepareForVisibilityCondition(this.conn);
    }

    @Override
    public ISerializer<Object> getXidSerializer() {
        return this.delegate.getXidSerializer();
    }

    @Override
    public IVldbCollectorSeparationStrategy getCollectorSeparationStrategy() {
        return this.separationStrategy;
    }

    @Override
    public String getDebugInfo() {
        return "VldbPersistenceTransaction(delegate=" + this.delegate.getDebugInfo() + ")";
    }
}
