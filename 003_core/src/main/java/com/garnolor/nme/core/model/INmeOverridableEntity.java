package com.garnolor.nme.core.model;

import com.garnolor.nme.core.persistence.INmePersistentTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * NME engine meta-data for overridable data entities.
 */
public interface INmeOverridableEntity extends INmeEntityBase {

    /** Engine override tables suffix */
    String OVERRIDE_TABLE_SUFFIX = "_o";

    /**
     * Prefix of the column in the override table that keeps the original value. For example,
     * column name becomes o_name.
     */
    String OVERRIDE_ORIG_COLUMN_PREFIX = "o_";
    /**
     * Prefix of the boolean flag column marking an override. For example, column name gets a_name.
     */
    String OVERRIDE_OVER_COLUMN_PREFIX = "a_";
    /**
     * Type of the a_ flag columns.
     */
    EntityColumnType OVERRIDE_OVER_COLUMN_TYPE = EntityColumnType.BOOLEAN;

    /** Engine transaction everridable columns set (eng_creation_tid, eng_last_update_tid, ...) */
    NmeColumn COL_ENG_CREATION_TID = new NmeColumn("eng_creation_tid", EntityColumnType.LONG_INT);
    /**
     * The transaction and date columns below appear in both the instance and the master engine
     * sets.
     */
    NmeColumn COL_ENG_LAST_UPDATE_TID = new NmeColumn("eng_last_update_tid", EntityColumnType.LONG_INT);
    /**
     * Column eng_deletion_tid.
     */
    NmeColumn COL_ENG_DELETION_TID = new NmeColumn("eng_deletion_tid", EntityColumnType.LONG_INT);
    /**
     * Column eng_activation_tid.
     */
    NmeColumn COL_ENG_ACTIVATION_TID = new NmeColumn("eng_activation_tid", EntityColumnType.LONG_INT);
    /**
     * Column eng_deactivation_tid.
     */
    NmeColumn COL_ENG_DEACTIVATION_TID = new NmeColumn("eng_deactivation_tid", EntityColumnType.LONG_INT);
    /**
     * Column eng_creation_date.
     */
    NmeColumn COL_ENG_CREATION_DATE = new NmeColumn("eng_creation_date", EntityColumnType.DATETIME);
    /**
     * Column eng_last_update_date.
     */
    NmeColumn COL_ENG_LAST_UPDATE_DATE = new NmeColumn("eng_last_update_date", EntityColumnType.DATETIME);
    /**
     * Column eng_deletion_date.
     */
    NmeColumn COL_ENG_DELETION_DATE = new NmeColumn("eng_deletion_date", EntityColumnType.DATETIME);
    /**
     * Column eng_deletion_date's counterpart for activation, eng_activation_date.
     */
    NmeColumn COL_ENG_ACTIVATION_DATE = new NmeColumn("eng_activation_date", EntityColumnType.DATETIME);
    /**
     * Column eng_deactivation_date.
     */
    NmeColumn COL_ENG_DEACTIVATION_DATE = new NmeColumn("eng_deactivation_date", EntityColumnType.DATETIME);
    /**
     * Column eng_active, which holds the activity flag.
     */
    NmeColumn COL_ACTIVE_FLAG = new NmeColumn("eng_active", EntityColumnType.BOOLEAN);
    /**
     * Column eng_existing, which holds the existence flag.
     */
    NmeColumn COL_EXISTING_FLAG = new NmeColumn("eng_existing", EntityColumnType.BOOLEAN);

    /** Metadata columns set */
    Set<NmeColumn> metadataColumnsSet = new HashSet<>(Arrays.asList(
            COL_ENG_CREATION_TID,
            COL_ENG_LAST_UPDATE_TID,
            COL_ENG_DELETION_TID,
            COL_ENG_ACTIVATION_TID,
            COL_ENG_DEACTIVATION_TID,
            COL_ENG_CREATION_DATE,
            COL_ENG_LAST_UPDATE_DATE,
            COL_ENG_DELETION_DATE,
            COL_ENG_ACTIVATION_DATE,
            COL_ENG_DEACTIVATION_DATE,
            COL_ACTIVE_FLAG,
            COL_EXISTING_FLAG
    ));

    /**
     * Returns columns representing overrides for each overridable entity column.
     *
     * @return columns set
     */
    Collection<NmeOverrideColumn> getOverrideColumns();

    /**
     * Returns NME meta-data for override column with given name.
     *
     * @param name name of column
     * @return reference between base and override column
     */
    NmeOverrideColumn getOverrideColumnByName(String name);

    /**
     * Returns if given entity column is directly overridable.
     *
     * @param name column name
     * @return true, if column is directly overridable
     */
    boolean isColumnDirectlyOverrideable(String name);

    /**
     * Returns override table for this data entity. NULL if there are no override columns.
     *
     * @return override table
     */
    INmePersistentTable getOverrideTable();

    /**
     * Returns overridable part if this entity.
     * 
     * @return overridable signature defined on this entity
     */
    INmeOverridable getOverridable();

    /**
     * Thing that this entity can override
     */
    public interface INmeOverridable {

        /** Return true is table can be overriden */
        boolean table();

        /** Return true if data of records can be overriden */
        boolean data();

        /** Return true if matchings of records can be overriden */
        boolean matching();
        
        /** Return true if active flag of records can be overriden */
        boolean activity();
    }
}
