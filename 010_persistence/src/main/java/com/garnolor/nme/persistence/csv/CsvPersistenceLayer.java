/*
 * Wraps another persistence layer so that writes to registered tables are also copied into CSV
 * files. The delegate is built from the factory's configured persistence, or is a
 * NoDbPersistenceLayer when none is set. Every method forwards unchanged to the delegate except
 * two. registerTable wraps the delegate's table in a CsvPersistentTable that carries the column
 * layout and the compress flag. createTransaction gives each writable transaction its own
 * subdirectory, named by the delegate's transaction ID, under the configured directory. That
 * directory is created and checked for write access in the constructor, so a bad path fails at
 * startup and not at the first write.
 */
package com.garnolor.nme.persistence.csv;

import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePersistentVariables;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.persistence.csv.nodb.NoDbPersistenceLayer;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class CsvPersistenceLayer implements INmePersistenceLayer {

    /**
     * Layer that actually stores and reads the data; CSV output is only a copy of what is upserted
     * through it.
     */
    private final INmePersistenceLayer delegate;
    /**
     * Passed to each CsvPersistentTable; the table accessors read it to choose between a zip
     * archive and plain CSV plus metadata files.
     */
    private final boolean compress;
    /**
     * Absolute path of the validated base directory; each writable transaction gets a subdirectory
     * beneath it.
     */
    private final String directory;
    private final ILogger logger;

    public CsvPersistenceLayer(CsvPersistenceFactory factory, INmeConfigContext ctx) throws NmeConfigException {
        // Sub-logger named after this class; it is handed to every CsvTransaction and from there
        // to the table accessors.
        logger = ctx.getLogger().createSubLogger(getClass().getSimpleName());

        // Without a configured inner persistence, a NoDbPersistenceLayer stands in, so the
        // forwarding methods never hit a null delegate.
        if (factory.getPersistence() != null) {
            delegate = factory.getPersistence().createLayer(ctx);
        } else {
            delegate = new NoDbPersistenceLayer();
        }

        compress = factory.isCompress();
        // A missing directory is reported as a configuration error before any filesystem work is
        // attempted.
        NmeConfigUtil.assertNotNull(factory.getDirectory(),
                "directory must be set on " + getClass().getSimpleName(), ctx);
        // Relative paths are resolved by the config context. The directory is created if absent
        // and then checked for write access.
        File dir = ctx.resolveFile(factory.getDirectory());
        FilesystemUtils.ensureDir(dir);
        NmeConfigUtil.assertDirectoryWritable(dir, ctx);
        directory = dir.getAbsolutePath();
    }

    @Override
    public INmeIdGenerator createIdGenerator(String name) throws NmeException {
        return delegate.createIdGenerator(name);
    }

    @Override
    public INmeIdSequence createIdSequence(String name) throws NmeException {
        return delegate.createIdSequence(name);
    }

    @Override
    public INmePersistentVariables getPersistentVariables() {
        return delegate.getPersistentVariables();
    }

    @Override
    public INmeSimpleTable registerSimpleTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) throws NmeException {
        return delegate.registerSimpleTable(name, columns, pkColumn, indexedColumns);
    }

    @Override
    public void executeOnlineCtlCommand(String name, String[] args) {
        delegate.executeOnlineCtlCommand(name, args);
    }

    @Override
    public INmePersistentTable registerTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) throws NmeException {
        // The delegate registers the table first. The wrapper keeps that delegate table, so
        // accessors can reach the real storage, and builds arrays of column names and types for
        // writing CSV rows.
        INmePersistentTable delegateTable = delegate.registerTable(name, columns, pkColumn, indexedColumns);
        return new CsvPersistentTable(delegateTable, columns, pkColumn, compress);
    }

    @Override
    public INmePersistentDataset registerDataset(String name, List<INmePersistentColumn> columns, String sql, Function<String, INmePersistentTable> placeHolders) throws NmeException {
        return delegate.registerDataset(name, columns, sql, placeHolders);
    }

    @Override
    public INmePersistentTransaction createTransaction(boolean readOnly) throws NmeException {
        // The delegate transaction must exist first because its ID names the CSV subdirectory; for
        // example, transaction 42 writes under <directory>/42.
        INmePersistentTransaction delegateTran = delegate.createTransaction(readOnly);

        File tranDir = null;
        // Read-only transactions get a null directory, and the table accessors of a read-only
        // transaction open no CSV files.
        if (!readOnly) {
            tranDir = Paths.get(directory, String.valueOf(delegateTran.getTransactionId())).toFile();
            // If the directory cannot be created, the call fails with the absolute path in the
            // message and no CsvTransaction is returned.
            if (!FilesystemUtils.ensureDir(tranDir)) {
                throw new NmeExecutionException("Cannot create transaction directory {0}", new Object[]{tranDir.getAbsolutePath()});
            }
        }

        return new CsvTransaction(delegateTran, tranDir, logger);
    }

    @Override
    public void onStartupComplete() throws NmeException {
        delegate.onStartupComplete();
    }

    @Override
    public void stop() {
        delegate.stop();
    }

    @Override
    public void switchToRO() throws NmeException {
        delegate.switchToRO();
    }

    @Override
    public void switchToRW() throws NmeException {
        delegate.switchToRW();
    }

    @Override
    public INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode() {
        return delegate.getReadWriteMode();
    }

    @Override
    public Map<String, Object> getRuntimeParameters() {
        return delegate.getRuntimeParameters();
    }

    @Override
    public IDataSource getDataSource() {
        return delegate.getDataSource();
    }

    @Override
    public String getDataStorageUniqueKey() {
        return delegate.getDataStorageUniqueKey();
    }

    @Override
    public String getPrefix() {
        return delegate.getPrefix();
    }

    @Override
    public INmePersistenceStatus getStatus() {
        return delegate.getStatus();
    }
}
