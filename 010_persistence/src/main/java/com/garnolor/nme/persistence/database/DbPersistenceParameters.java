/*
 * Reads persistence tuning values once, when the class is initialized, from runtime properties,
 * each falling back to the default written beside it. Every constant carries an
 * NmeRuntimeParameter annotation naming its property. The two commit sizes look up a second
 * property name as their default, ending at -1 when neither is set. Because the fields are static
 * final, a property changed after class loading does not affect them.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.dqc.commons.runtime.RuntimeProperties;
import com.garnolor.nme.core.params.NmeRuntimeParameter;

/**
 * Parameters of db storage needed for data management
 */
public class DbPersistenceParameters {

    /**
     * Batch size for in-list operations, default 1000.
     */
    @NmeRuntimeParameter(name = "nme.db.inList.batchSize")
    public static final int INLIST_BATCH_SIZE = RuntimeProperties.getIntProperty("nme.db.inList.batchSize", 1000);

    /**
     * Commit size in operations for in list.
     */
    @NmeRuntimeParameter(name = "nme.db.inList.commitSize", aliasName = "nme.inList.commitSize")
    public static final long INLIST_COMMIT_SIZE = RuntimeProperties.getLongProperty("nme.db.inList.commitSize", RuntimeProperties.getLongProperty("nme.inList.commitSize", -1L));


    /**
     * Batch size for data operations, default 100, a tenth of the in-list default.
     */
    @NmeRuntimeParameter(name = "nme.db.batchSize")
    public static final int DATA_BATCH_SIZE = RuntimeProperties.getIntProperty("nme.db.batchSize", 100);

    /**
     * Commit size in operations for data.
     */
    @NmeRuntimeParameter(name = "nme.db.commitSize", aliasName = "nme.commitSize")
    public static final long DATA_COMMIT_SIZE = RuntimeProperties.getLongProperty("nme.db.commitSize", RuntimeProperties.getLongProperty("nme.commitSize", -1L));

    /**
     * Threshold below which data is considered small
     */
    @NmeRuntimeParameter(name = "nme.db.smallDataThreshold")
    public static final long SMALL_DATA_THRESHOLD = RuntimeProperties.getLongProperty("nme.db.smallDataThreshold", 10000);


    /**
     * Built from the property string, whose default lists two levels separated by a comma;
     * DbPersistentTable reads isAddColumns and isAlterColumnAlter from it when the table already
     * exists.
     */
    @NmeRuntimeParameter(name = "nme.db.alterTableLevel")
    public static final DbAlterTableLevel ALTER_TABLE_LEVEL = new DbAlterTableLevel(RuntimeProperties.getProperty("nme.db.alterTableLevel", "addColumns,alterColumnsAlter"));


    /**
     * Hint text for the unordered in-list match case; all four in-list hints share the same
     * default string, so each one differs only when its own property is set.
     */
    @NmeRuntimeParameter(name = "DbUnorderedInList.match")
    public static final String INLIST_UNORDERED_MATCH_HINT =
            RuntimeProperties.getProperty("DbUnorderedInList.match", "/*+ORDERED USE_HASH(l d) SWAP_JOIN_INPUTS(l) FULL(l) FULL(d) */");

    /**
     * Hint text for the unordered in-list unmatch case, default as above.
     */
    @NmeRuntimeParameter(name = "DbUnorderedInList.unmatch")
    public static final String INLIST_UNORDERED_UNMATCH_HINT =
            RuntimeProperties.getProperty("DbUnorderedInList.unmatch",  "/*+ORDERED USE_HASH(l d) SWAP_JOIN_INPUTS(l) FULL(l) FULL(d) */");


    /**
     * Hint text for the ordered in-list match case.
     */
    @NmeRuntimeParameter(name = "DbOrderedInList.match")
    public static final String INLIST_ORDERED_MATCH_HINT =
            RuntimeProperties.getProperty("DbOrderedInList.match",  "/*+ORDERED USE_HASH(l d) SWAP_JOIN_INPUTS(l) FULL(l) FULL(d) */");

    /**
     * Hint text for the ordered in-list unmatch case.
     */
    @NmeRuntimeParameter(name = "DbOrderedInList.unmatch")
    public static final String INLIST_ORDERED_UNMATCH_HINT =
            RuntimeProperties.getProperty("DbOrderedInList.unmatch", "/*+ORDERED USE_HASH(l d) SWAP_JOIN_INPUTS(l) FULL(l) FULL(d) */");



}
