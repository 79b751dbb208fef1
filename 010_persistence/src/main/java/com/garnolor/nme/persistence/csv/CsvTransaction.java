/*
 * Wraps another persistent transaction and puts CSV-writing accessors in front of its table
 * accessors, passing ids, dataset access, flushing and transaction identity straight to the
 * delegate. getTableAccessor builds one CsvTableAccessor per table around the delegate's accessor
 * for the table's underlying delegate. That accessor gets an output file under outputDirectory
 * unless the transaction is read-only. Parallel work goes through CsvPrivateTransaction objects
 * kept in subTransactions. commit, rollback and close first dispose every sub-transaction and then
 * every accessor, and only after that act on the delegate; commit refuses to commit the delegate
 * when any accessor or sub-transaction has recorded an error.
 */
package com.garnolor.nme.persistence.csv;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.util.NmeLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsvTransaction implements INmePersistentTransaction {
    private final INmePersistentTransaction delegate;
    /**
     * Cache of accessors by table, so repeated requests for the same table reuse one accessor and
     * one output file; written only inside the synchronized getTableAccessor.
     */
    private final Map<INmePersistentTable, CsvTableAccessor> accessors = new HashMap<>();
    /**
     * Live sub-transactions; every add, remove and copy of this list happens while holding the
     * list itself as lock.
     */
    private final List<CsvPrivateTransaction> subTransactions = new ArrayList<>();
    /**
     * Per-table count of output files handed out, used to give each additional file for the same
     * table a numbered name.
     */
    private final Map<INmePersistentTable, Integer> privateIndexes = new HashMap<>();
    private final ILogger logger;
    private final File outputDirectory;

    public CsvTransaction(INmePersistentTransaction delegate, File outputDirectory, ILogger logger) {
        this.delegate = delegate;
        this.outputDirectory = outputDirectory;
        this.logger = logger;
    }

    @Override
    public boolean supportsParallelExecution() {
        return delegate.supportsParallelExecution();
    }

    /**
     * Available only when the delegate supports parallel execution; otherwise an
     * IllegalStateException is thrown rather than an NmeException. The new wrapper is registered
     * so that commit, rollback and close dispose it and commit inspects its error.
     */
    @Override
    public INmePrivatePersistentTransaction createParallelAccessor() throws NmeException {
        if (delegate.supportsParallelExecution()) {
            INmePrivatePersistentTransaction delegateTran = delegate.createParallelAccessor();
            CsvPrivateTransaction tran;
            synchronized (this.subTransactions) {
                tran = new CsvPrivateTransaction(this, delegateTran, logger);
                this.subTransactions.add(tran);
            }
            return tran;

        } else {
            throw new IllegalStateException("Parallel transactions are not supported by this backend.");
        }
    }

    /**
     * Takes the given sub-transaction out of the tracked list; removing one that is not present
     * leaves the list unchanged.
     */
    void removeSubTransaction(CsvPrivateTransaction tran) {
        synchronized (this.subTransactions) {
            this.subTransactions.remove(tran);
        }
    }

    /**
     * Disposes from a copy taken under the lock, so the lock is not held during dispose and
     * changes to subTransactions meanwhile do not disturb the loop. A failure in one dispose is
     * logged and the remaining sub-transactions are still disposed.
     */
    private void disposeCsvSubtransactions() {
        ArrayList<CsvPrivateTransaction> trans;
        synchronized (subTransactions) {
            trans = new ArrayList<>(subTransactions);
        }
        for (CsvPrivateTransaction tran : trans) {
            try {
                tran.dispose();
            } catch (Throwable t) {
                logger.warn("Cannot dispose " + t.getClass(), t);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        return delegate.isReadOnly();
    }

    /**
     * Synchronized so that two callers asking for the same table cannot both build an accessor and
     * reserve two output files. The table must be a CsvPersistentTable; the cast fails for any
     * other type.
     */
    @Override
    public synchronized INmeTableAccessor getTableAccessor(INmePersistentTable table) throws NmeException {
        CsvTableAccessor acc = accessors.get(table);
        if (acc != null) {
            return acc;
        }

        try {
            CsvPersistentTable csvTable = (CsvPersistentTable) table;
            INmeTableAccessor delegateAcc = delegate.getTableAccessor(csvTable.getDelegate());

            // Creates file for accessor
            File accFile = null;
            // Read-only transactions get a null file, so no output file name is reserved for them.
            if (!isReadOnly()) {
                accFile = getAccessorFile(csvTable);
            }

            acc = new CsvTableAccessor(this, csvTable, delegateAcc, accFile, logger);
            accessors.put(table, acc);
            return acc;

        } catch (IOException e) {
            throw new NmeException(e);
        }
    }

    /**
     * The first request for a table T gives T.csv, the second T_2.csv and the third T_3.csv; no
     * T_1.csv is ever produced. Guarded by privateIndexes itself, so calls from several threads
     * never receive the same name.
     */
    File getAccessorFile(CsvPersistentTable table) {
        synchronized (privateIndexes) {
            Integer index = privateIndexes.get(table);
            if (index == null) {
                privateIndexes.put(table, 1);
                return Paths.get(outputDirectory.getAbsolutePath(), table.getName() + ".csv").toFile();
            } else {
                index += 1;
                privateIndexes.put(table, index);
                return Paths.get(outputDirectory.getAbsolutePath(), table.getName() + "_" + index + ".csv").toFile();
            }
        }
    }

    @Override
    public INmeDatasetAccessor getDatasetAccessor(INmePersistentDataset dataset) throws NmeException {
        return delegate.getDatasetAccessor(dataset);
    }

    /**
     * The snapshot is taken before disposal, so the error check below still covers
     * sub-transactions even if disposing them removes them from subTransactions. Errors are looked
     * up only after everything is disposed, accessors first and then sub-transactions. The first
     * error found aborts with an NmeException and the delegate is not committed.
     */
    @Override
    public void commit() throws NmeException {
        ArrayList<CsvPrivateTransaction> trans;
        synchronized (subTransactions) {
            trans = new ArrayList<>(subTransactions);
        }
        disposeCsvSubtransactions();
        disposeCsvAccessors();
        Throwable error = collectError();
        for (int i = 0; error == null && i < trans.size(); i++) {
            error = trans.get(i).getError();
        }
        if (error != null) {
            throw new NmeException("There was an error in underlying persistence during transaction: " + error.getMessage(), error);
        }
        this.delegate.commit();
    }

    /**
     * Local CSV resources are released before the delegate rolls back; recorded errors are not
     * checked here.
     */
    @Override
    public void rollback() throws NmeException {
        disposeCsvSubtransactions();
        disposeCsvAccessors();
        this.delegate.rollback();
    }

    @Override
    public void close() {
        disposeCsvSubtransactions();
        disposeCsvAccessors();
        this.delegate.close();
    }

    @Override
    public void flushChanges() throws NmeException {
        this.delegate.flushChanges();
    }

    /**
     * A failure to dispose one accessor is logged and the loop continues, so one broken accessor
     * does not keep the others open. Accessors stay in the map after disposal.
     */
    private void disposeCsvAccessors() {
        for (CsvTableAccessor acc : accessors.values()) {
            try {
                acc.dispose();
            } catch (Throwable t) {
                NmeLog.warn(CsvTransaction.class, "Failed to dispose accessor", t);
            }
        }
    }

    /**
     * Returns the first recorded error, checking accessors before sub-transactions, or null when
     * none has one.
     */
    private Throwable collectError() {
        for (CsvTableAccessor acc : accessors.values()) {
            if (acc.getError() != null) {
                return acc.getError();
            }
        }
        for (CsvPrivateTransaction t : subTransactions) {
            if (t.getError() != null) {
                return t.getError();
            }
        }
        return null;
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
    public long getTransactionId() throws NmeException {
        return delegate.getTransactionId();
    }

    @Override
    public NmeTransactionReference getTransactionReference() throws NmeException {
        return delegate.getTransactionReference();
    }

    @Override
    public void updateVisibility() throws NmeException {
        delegate.updateVisibility();
    }

    @Override
    public ISerializer<Object> getXidSerializer() {
        return delegate.getXidSerializer();
    }

    /**
     * Wraps the delegate's debug text; a delegate reporting X gives "Csv(X)".
     */
    @Override
    public String getDebugInfo() {
        return "Csv(" + delegate.getDebugInfo() + ")";
    }
}
