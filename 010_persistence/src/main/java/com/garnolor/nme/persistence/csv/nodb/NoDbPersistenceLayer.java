/*
 * Persistence layer that stores nothing in a database: tables register as name-only
 * NoDbPersistentTable objects, datasets as empty placeholders, and transactions are
 * NoDbTransaction instances whose accessors return no data. Id generation and variables live in
 * memory per layer instance, and the transactions it creates draw their plain ids from this
 * layer's shared idService. The read/write mode is a volatile flag that records the last switch.
 */
package com.garnolor.nme.persistence.csv.nodb;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePersistentVariables;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.io.memory.InMemoryIdGenerator;
import com.garnolor.nme.persistence.memory.InMemorySimpleTable;
import com.garnolor.nme.persistence.memory.InMemoryVariables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class NoDbPersistenceLayer implements INmePersistenceLayer {

    /**
     * Shared by all instances; each constructor takes the next value, so the first layer created
     * gets 1 and the next gets 2.
     */
    private static AtomicInteger persistenceIdCounter = new AtomicInteger(0);

    private final int persistenceId;
    /**
     * Volatile so a mode switch made on one thread is seen by getReadWriteMode on others; it
     * starts as RW.
     */
    private volatile INmeReadWriteModeSwitcher.ReadWriteMode readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;
    /**
     * One generator for every transaction of this layer, reached through getIdService, so their
     * nextId values come from one counter.
     */
    private final INmeIdGenerator idService = new InMemoryIdGenerator();
    private final INmePersistentVariables persistentVariables = new InMemoryVariables();

    public NoDbPersistenceLayer() {
        this.persistenceId = persistenceIdCounter.incrementAndGet();
    }

    public INmeIdGenerator getIdService() {
        return idService;
    }

    /**
     * The name is ignored and each call returns a separate generator.
     */
    @Override
    public INmeIdGenerator createIdGenerator(String name) {
        return new InMemoryIdGenerator();
    }

    /**
     * Returns an InMemoryIdGenerator, the only sequence type
     * NoDbTransaction.nextId(INmeIdSequence) accepts.
     */
    @Override
    public INmeIdSequence createIdSequence(String name) {
        return new InMemoryIdGenerator();
    }

    @Override
    public INmePersistentVariables getPersistentVariables() {
        return persistentVariables;
    }

    /**
     * Only the name and primary key column are kept; the columns and indexed columns are ignored.
     */
    @Override
    public INmeSimpleTable registerSimpleTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) {
        return new InMemorySimpleTable(name, pkColumn);
    }

    @Override
    public INmePersistentTable registerTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns) {
        return new NoDbPersistentTable(name);
    }

    @Override
    public INmePersistentDataset registerDataset(String name, List<INmePersistentColumn> columns, String sql, Function<String, INmePersistentTable> placeHolders) {
        return new INmePersistentDataset() {};
    }

    /**
     * The read-only flag comes from the argument, not from the current read/write mode.
     */
    @Override
    public INmePersistentTransaction createTransaction(boolean readOnly) {
        return new NoDbTransaction(this, readOnly);
    }

    @Override
    public void onStartupComplete() {}

    @Override
    public void switchToRO() {
        readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RO;
    }

    @Override
    public void switchToRW() {
        readWriteMode = INmeReadWriteModeSwitcher.ReadWriteMode.RW;
    }

    @Override
    public INmeReadWriteModeSwitcher.ReadWriteMode getReadWriteMode() {
        return readWriteMode;
    }

    @Override
    public Map<String, Object> getRuntimeParameters() {
        return Collections.emptyMap();
    }

    /**
     * No SQL data source exists for this layer, so callers get null.
     */
    @Override
    public IDataSource getDataSource() {
        return null;
    }

    /**
     * Built from persistenceId, so the first layer reports "memory 1" and distinct instances
     * report distinct keys.
     */
    @Override
    public String getDataStorageUniqueKey() {
        return "memory " + persistenceId;
    }

    @Override
    public String getPrefix() {
        return null;
    }
}
