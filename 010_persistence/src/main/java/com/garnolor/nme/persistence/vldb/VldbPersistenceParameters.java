package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.runtime.RuntimeProperties;
import com.garnolor.nme.core.params.NmeRuntimeParam;
import com.garnolor.nme.core.params.NmeRuntimeParameter;
import com.garnolor.nme.persistence.database.DbAlterTableLevel;

/**
 * Vldb persistence parameters.
 * Most of the parameters have {@link NmeRuntimeParameter} annotation so they are documented
 */
public class VldbPersistenceParameters {

    /**
     * Read once at class load; "nme.vldb.alterTableLevel" wins, then the shared
     * "nme.db.alterTableLevel", then the built-in default of adding columns and altering existing
     * ones.
     */
    @NmeRuntimeParameter(name = "nme.vldb.alterTableLevel")
    public static final DbAlterTableLevel ALTER_TABLE_LEVEL = new DbAlterTableLevel(
            RuntimeProperties.getProperty("nme.vldb.alterTableLevel", RuntimeProperties.getProperty("nme.db.alterTableLevel", "addColumns,alterColumnsAlter"))
    );

    @NmeRuntimeParameter(name = "nme.vldb.inList.batchSize")
    public static final int INLIST_BATCH_SIZE =
            RuntimeProperties.getIntProperty("nme.vldb.inList.batchSize", 1000);

    /**
     * The vldb-specific key takes precedence over the alias "nme.inList.commitSize"; the alias is
     * consulted only when the vldb key is absent.
     */
    @NmeRuntimeParameter(name = "nme.vldb.inList.commitSize", aliasName = "nme.inList.commitSize")
    public static final long INLIST_COMMIT_SIZE =
            RuntimeProperties.getLongProperty("nme.vldb.inList.commitSize", RuntimeProperties.getLongProperty("nme.inList.commitSize", 10000L));

    @NmeRuntimeParameter(name = "nme.vldb.batchSize")
    public static final int DATA_BATCH_SIZE =
            RuntimeProperties.getIntProperty("nme.vldb.batchSize", 100);

    /**
     * Same lookup order as the in-list commit size: "nme.vldb.commitSize" first, then
     * "nme.commitSize", then 10000.
     */
    @NmeRuntimeParameter(name = "nme.vldb.commitSize", aliasName = "nme.commitSize")
    public static final long DATA_COMMIT_SIZE =
            RuntimeProperties.getLongProperty("nme.vldb.commitSize", RuntimeProperties.getLongProperty("nme.commitSize", 10000L));

    /**
     * An int, while the small threshold below is a long; keep the types when comparing the two.
     */
    @NmeRuntimeParameter(name = "nme.vldb.tinyDataThreshold")
    public static final int TINY_DATA_THRESHOLD =
            RuntimeProperties.getIntProperty("nme.vldb.tinyDataThreshold", 10);

    /**
     * Default is 200000.
     */
    @NmeRuntimeParameter(name = "nme.vldb.smallDataThreshold")
    public static final long SMALL_DATA_THRESHOLD =
            RuntimeProperties.getLongProperty("nme.vldb.smallDataThreshold", 200000L);

    /**
     * The default of -1 is kept as is; unlike the collector values it is not clamped.
     */
    @NmeRuntimeParameter(name = "nme.vldb.prefetch.large")
    public static final int LARGE_PREFETCH =
            RuntimeProperties.getIntProperty("nme.vldb.prefetch.large", -1);

    /**
     * Same -1 default as the large prefetch and also not clamped.
     */
    @NmeRuntimeParameter(name = "nme.vldb.prefetch.small")
    public static final int SMALL_PREFETCH =
            RuntimeProperties.getIntProperty("nme.vldb.prefetch.small", -1);

    /**
     * Negative configured values are clamped to 0, so this never goes below zero.
     */
    @NmeRuntimeParameter(name = "nme.vldb.xidMemory.size")
    public static final int LTC_XID_MEMORY_SIZE_TABLE = Math.max(0, RuntimeProperties.getIntProperty("nme.vldb.xidMemory.size", 10));

    /**
     * Clamped to 0 from below like the per-table size; no upper bound is applied.
     */
    @NmeRuntimeParameter(name = "nme.vldb.xidMemory.totalSize")
    public static final long LTC_XID_MEMORY_SIZE_TOTAL = Math.max(0L, RuntimeProperties.getLongProperty("nme.vldb.xidMemory.totalSize", 1000000L));

    /**
     * Clamped at 0; a negative setting behaves like 0.
     */
    @NmeRuntimeParameter(name = "nme.vldb.heartbeat.interval")
    public static final long HEARTBEAT_INTERVAL = Math.max(0L, RuntimeProperties.getLongProperty("nme.vldb.heartbeat.interval", 60L));

    /**
     * These strings are optimizer hint comments passed through as configured, so an override
     * replaces the whole hint text, not individual hints.
     */
    @NmeRuntimeParameter(name = "VldbUnorderedInList.match.small")
    public static final String INLIST_UNORDERED_MATCH_HINT_SMALL =
            RuntimeProperties.getProperty("VldbUnorderedInList.match.small", "/*+ ORDERED USE_NL(l d x) FULL(l) INDEX(d) INDEX(x) */");

    @NmeRuntimeParameter(name = "VldbUnorderedInList.match.large")
    public static final String INLIST_UNORDERED_MATCH_HINT_LARGE =
            RuntimeProperties.getProperty("VldbUnorderedInList.match.large", "/*+ORDERED USE_HASH(l d x) SWAP_JOIN_INPUTS(l) SWAP_JOIN_INPUTS(x) FULL(d) FULL(x) FULL(l) */");

    @NmeRuntimeParameter(name = "VldbUnorderedInList.unmatch")
    public static final String INLIST_UNORDERED_UNMATCH_HINT =
            RuntimeProperties.getProperty("VldbUnorderedInList.unmatch", "/*+ORDERED USE_HASH(l d x) SWAP_JOIN_INPUTS(l) SWAP_JOIN_INPUTS(x) FULL(d) FULL(x) FULL(l) */");

    @NmeRuntimeParameter(name = "VldbOrderedInList.match.small")
    public static final String INLIST_ORDERED_MATCH_HINT_SMALL =
            RuntimeProperties.getProperty("VldbOrderedInList.match.small", "/*+ ORDERED USE_NL(l d x) FULL(l) INDEX(d) INDEX(x) */");

    @NmeRuntimeParameter(name = "VldbOrderedInList.match.large")
    public static final String INLIST_ORDERED_MATCH_HINT_LARGE =
            RuntimeProperties.getProperty("VldbOrderedInList.match.large", "/*+ORDERED USE_HASH(l d x) SWAP_JOIN_INPUTS(l) SWAP_JOIN_INPUTS(x) FULL(d) FULL(x) FULL(l) */");

    @NmeRuntimeParameter(name = "VldbOrderedInList.unmatch")
    public static final String INLIST_ORDERED_UNMATCH_HINT =
            RuntimeProperties.getProperty("VldbOrderedInList.unmatch", "/*+ORDERED USE_HASH(l d x) SWAP_JOIN_INPUTS(l) SWAP_JOIN_INPUTS(x) FULL(d) FULL(x) FULL(l) */");

    /**
     * The small, index and large variants are separate keys; changing one does not affect the
     * others.
     */
    @NmeRuntimeParameter(name = "VldbTableAccessor.find.small")
    public static final String FIND_SMALL_HINT =
            RuntimeProperties.getProperty("VldbTableAccessor.find.small", "/*+ORDERED USE_NL(x d) INDEX(x) */");

    @NmeRuntimeParameter(name = "VldbTableAccessor.find.index")
    public static final String FIND_INDEX_HINT =
            RuntimeProperties.getProperty("VldbTableAccessor.find.index", "/*+ORDERED USE_NL(x) INDEX(d) INDEX(x) */");

    /**
     * Defaults differ from the find.small hint in join method and access path, so small and large
     * lookups can be tuned independently.
     */
    @NmeRuntimeParameter(name = "VldbTableAccessor.find.large")
    public static final String FIND_LARGE_HINT =
            RuntimeProperties.getProperty("VldbTableAccessor.find.large", "/*+ORDERED USE_HASH(x d) SWAP_JOIN_INPUTS(x) FULL(d) FULL(x) */");

    /**
     * Defines threshold when temporary table is used to resolve visibility condition instead of IN list of values.
     */
    public static final NmeRuntimeParam<Integer> VISIBILITY_RESOLVER_THRESHOLD = NmeRuntimeParam.create("nme.vldb.visibilityResolver.tmpTableThreshold", 100);

    /**
     * Enable Long Transaction Collector.
     */
    public static final NmeRuntimeParam<Boolean> LTC_ENABLED = NmeRuntimeParam.create("nme.vldb.collector.enabled", true);

    /**
     * Amount of records to be inserted at once. This effects batch size of prepared statement.
     */
    @NmeRuntimeParameter(name = "nme.vldb.collector.batchSize")
    public static final long LTC_BATCH_SIZE = Math.max(1L, RuntimeProperties.getLongProperty("nme.vldb.collector.batchSize", 100L));

    /**
     * Amount of time waiting for batch to be filled before inserting into database in MILLISECONDS.
     * If value is set to 0 then batch is inserted ONLY when is full.
     */
    @NmeRuntimeParameter(name = "nme.vldb.collector.batchWait")
    public static final long LTC_BATCH_WAIT = Math.max(0L, RuntimeProperties.getLongProperty("nme.vldb.collector.batchWait", 0L));

    /**
     * Maximal number of records to be filled in memory before inserting into database.
     * <p>
     *     Rows inserted into database are visible in all queries on them, but they are not written to physical disk
     *     until transaction is commited. Thus with huge transaction we can fill execution buffers.
     *     Collector can commit itself after some number of records is already committed to database.
     * </p>
     * <p>
     *     Higher values means collector uses internal buffer as much as possible but big transaction can be blocked
     *     because of full execution buffers, Worst case - {@link OutOfMemoryError}.
     *     Lower values means, that collector commits itself regularily and thus allows transaction to end without preasure
     *     to execution buffers.
     * </p>
     */
    @NmeRuntimeParameter(name = "nme.vldb.collector.commitSize")
    public static final long LTC_COMMIT_SIZE = Math.max(1L, RuntimeProperties.getLongProperty("nme.vldb.collector.commitSize", 10000L) / LTC_BATCH_SIZE) * LTC_BATCH_SIZE;

    /**
     * Amount of time waiting for commit after commit size is reached in MILSECONDS.
     * If equls 0 then wait for commit is disabled.
     */
    @NmeRuntimeParameter(name = "nme.vldb.collector.commitWait")
    public static final long LTC_COMMIT_WAIT = Math.max(0L, RuntimeProperties.getLongProperty("nme.vldb.collector.commitWait", 100L));

    /**
     * Defines strategy when transaction collector is separated to a different database session
     * from main transaction (creates entity).
     */
    @NmeRuntimeParameter(name = "nme.vldb.collector.separation.strategy")
    public static final String LTC_SEPARATION_STRATEGY_NAME = RuntimeProperties.getProperty("nme.vldb.collector.separation.strategy", "NONE");

    /**
     * Defines timeout for events coordination.
     * If a <i>server</i> thread pushes event into {@link com.garnolor.nme.persistence.database.DbCollectorSynchronizer}
     * it should get either synced or notified that <i>notifyer</i> will notify it. If neither is returned before timeout the
     * {@link com.garnolor.nme.core.NmeException} is thrown saying that limit has been reached.
     * <p>
     *     Should be always set to high value to loose as few server state.
     * </p>
     */
    @NmeRuntimeParameter(name = "nme.vldb.collector.separation.timeout")
    public static final long LTC_SEPARATION_TIMEOUT = RuntimeProperties.getLongProperty("nme.vldb.collector.separation.timeout", 10000L);
}
