/*
 * Wraps a private delegate transaction so that each table accessor it hands out also writes CSV.
 * Accessors are created lazily, one per table, and cached. In a writable transaction, each
 * accessor gets its output file from the parent CsvTransaction. Commit, rollback and close are
 * refused here. dispose unregisters from the parent and closes every accessor's files. getError
 * reports an error recorded by any of its accessors.
 */
package com.garnolor.nme.persistence.csv;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.NmeTransactionReference;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CsvPrivateTransaction implements INmePrivatePersistentTransaction {

    private final CsvTransaction parent;
    private final INmePrivatePersistentTransaction delegate;
    /**
     * One CsvTableAccessor per table, keyed by the table object passed in, so repeated requests
     * reuse the same open CSV file.
     */
    private final Map<INmePersistentTable, CsvTableAccessor> accessors = new HashMap<>();

    private final ILogger logger;

    /**
     * Copied from the delegate at construction and never changed afterwards.
     */
    private Long transactionId;
    private final boolean readOnly;

    public CsvPrivateTransaction(CsvTransaction parent, INmePrivatePersistentTransaction delegate, ILogger logger) throws NmeException {
        this.parent = parent;
        this.delegate = delegate;
        this.transactionId = delegate.getTransactionId();
        this.readOnly = delegate.isReadOnly();
        this.logger = logger;
    }

    /**
     * Synchronized so that concurrent callers cannot both miss the cache and create two accessors
     * writing the same file.
     */
    @Override
    public synchronized INmeTableAccessor getTableAccessor(INmePersistentTable table) throws NmeException {
        CsvTableAccessor acc = accessors.get(table);
        if (acc != null) {
            return acc;
        }

        try {
            // The cast requires a table registered through CsvPersistenceLayer; any other table
            // type throws ClassCastException, which is not caught here.
            CsvPersistentTable csvTable = (CsvPersistentTable) table;
            // The accessor for the unwrapped delegate table does the real reads and writes.
            INmeTableAccessor delegateAcc = delegate.getTableAccessor(csvTable.getDelegate());
            File accFile = null;
            // Read-only transactions pass a null file, and the accessor then opens no writers.
            if (!isReadOnly()) {
                accFile = parent.getAccessorFile(csvTable);
            }
            acc = new CsvTableAccessor(this, csvTable, delegateAcc, accFile, logger);
            accessors.put(table, acc);
            return acc;
        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    @Override
    public INmeDatasetAccessor getDatasetAccessor(INmePersistentDataset dataset) throws NmeException {
        return delegate.getDatasetAccessor(dataset);
    }

    public Throwable getError() {
        // HashMap iteration order is unspecified, so when several accessors failed, the error
        // returned does not follow table order.
        for (CsvTableAccessor acc : accessors.values()) {
            if (acc.getError() != null) {
                return acc.getError();
            }
        }
        return null;
    }

    public void dispose() {
        // Unregisters from the parent first. Each accessor is then disposed on its own, so one
        // failing close only gets logged and does not stop the others from closing.
        parent.removeSubTransaction(this);
        for (CsvTableAccessor acc : accessors.values()) {
            try {
                acc.dispose();
            } catch (Throwable t) {
                logger.fatal("Failure when disposing CSV accessors", t);
            }
        }
    }

    /**
     * Commit and rollback belong to the parent transaction; calling them on this object is a usage
     * error.
     */
    @Override
    public void commit() {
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
        // The parent registers it, so its CSV files are closed and its error checked at commit.
        return parent.createParallelAccessor();
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public NmeTransactionReference getTransactionReference() throws NmeException {
        return delegate.getTransactionReference();
    }

    @Override
    public void updateVisibility() {
        throw new UnsupportedOperationException("Cannot restart private transaction");
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public long nextId() throws NmeException {
        return delegate.nextId();
    }

    @Override
    public long nextId(INmeIdSequence idSequence) throws NmeException {
        return delegate.nextId(idSequence);
    }

    @Override
    public boolean supportsParallelExecution() {
        return true;
    }

    @Override
    public ISerializer<Object> getXidSerializer() {
        return delegate.getXidSerializer();
    }

    @Override
    public String getDebugInfo() {
        return "CsvPrivateTransaction(delegate=" + delegate.getDebugInfo() + ")";
    }
}
