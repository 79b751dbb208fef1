package com.garnolor.nme.core.model;

import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.persistence.INmePersistentTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * NME engine meta-data for data entity instance.
 */
public interface INmeInstanceEntity extends INmeEntityBase, INmeOverridableEntity {

    /** Column master_id */
    String COL_MASTER_ID = "master_id";

    /** Column uni_key */
    String COL_UNI_KEY = "uni_key";

    /** Column instance_id */
    String COL_INSTANCE_ID = "instance_id";

    /** Column eng_last_source_update_tid */
    NmeColumn COL_ENG_LAST_SOURCE_UPDATE_TID = new NmeColumn("eng_last_source_update_tid", EntityColumnType.LONG_INT);

    /** Column eng_last_source_update_date */
    NmeColumn COL_ENG_LAST_SOURCE_UPDATE_DATE = new NmeColumn("eng_last_source_update_date", EntityColumnType.DATETIME);

    /** Column eng_source_timestamp */
    NmeColumn COL_ENG_SOURCE_TIMESTAMP = new NmeColumn("eng_source_timestamp", EntityColumnType.DATETIME);

    /** Column eng_source_system */
    NmeColumn COL_ENG_SYSTEM = new NmeColumn("eng_source_system", EntityColumnType.STRING, 100);

    /** Column eng_origin */
    NmeColumn COL_ENG_ORIGIN = new NmeColumn("eng_origin", EntityColumnType.STRING);

    /** Engine columns set */
    Set<NmeColumn> engineColumnsSet = new HashSet<>(Arrays.asList(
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
            COL_EXISTING_FLAG,
            COL_ENG_LAST_SOURCE_UPDATE_TID,
            COL_ENG_LAST_SOURCE_UPDATE_DATE,
            COL_ENG_SOURCE_TIMESTAMP,
            COL_ENG_SYSTEM,
            COL_ENG_ORIGIN
    ));

    /** Engine columns names */
    Set<String> engineColumnsNames = engineColumnsSet
            .stream()
            .map(NmeColumn::getName)
            .collect(Collectors.toSet());

    /**
     * Returns NME column by name, search only in engine columns.
     *
     * @param name column name
     * @return column or null if not exists
     */
    @Override
    default INmeColumnBase getEngineColumn(String name) {
        // Linear scan over the shared engine column set; names are compared exactly, so lookup is
        // case-sensitive. A null name matches nothing, because equals(null) is false, and the
        // method returns null.
        for (NmeColumn col : engineColumnsSet) {
            if (col.getName().equals(name)) {
                return col;
            }
        }
        // Null means the name is not an engine column; callers then fall back to the entity's own
        // columns.
        return null;
    }

    /**
     * Returns set of supported engine columns of this entity.
     *
     * @return engine columns set
     */
    @Override
    default Collection<? extends INmeColumnBase> getEngineColumns() {
        // Returns the shared interface-level set itself, not a copy. Every instance entity sees
        // the same mutable HashSet, so adding to or removing from it changes all of them.
        return engineColumnsSet;
    }

    /**
     * Returns all origin ids.
     *
     * @return collection of origin ids
     */
    Collection<INmeOriginId> getOriginIds();

    /**
     * Returns origin id by name.
     *
     * @param name id name
     * @return origin id with given name or null if not exists
     */
    INmeOriginId getOriginIdByName(String name);

    /**
     * Returns origin id by code.
     *
     * @param code id code
     * @return origin id with given code or null if not exists
     */
    INmeOriginId getOriginIdByCode(long code);

    /**
     * Narrows the base return type to instance columns so callers need no cast.
     */
    @Override
    INmeInstanceColumn getColumnByName(String name);

    /**
     * Covariant override; the collection holds only instance columns of this entity.
     */
    @Override
    Collection<INmeInstanceColumn> getColumns();

    /**
     * Narrows the lookup to instance relationships.
     */
    @Override
    INmeInstanceRelationship getRelationshipByName(String name);

    /**
     * Covariant override returning only instance relationships.
     */
    @Override
    Collection<INmeInstanceRelationship> getRelationships();

    /**
     * Checks if there is at least one outgoing relationship defined on master entity.
     *
     * @return true if outgoing relationship on master entity is defined
     */
    boolean hasMaster();

    /**
     * Returns match proposal entity for given matching.
     *
     * @param matching matching operation
     * @return matching proposal entity
     */
    INmeMatchProposalEntity getMatchProposalEntity(INmeMatchingOperation.INmeMatchingColumns matching);

    /**
     * Returns all consolidation actions defined on this instance entity.
     *
     * @return collection of consolidation actions
     */
    Collection<INmeConsolidationAction> getConsolidationActions();

    /**
     * Returns cleanse action if there is one.
     *
     * @return cleanse action or null if there is no action of CLEANSE type
     */
    INmeConsolidationAction getCleanseAction();

    /**
     * Returns match action if there is one.
     *
     * @return match action or null if there is no action of MATCH type
     */
    INmeConsolidationAction getMatchAction();

    /**
     * Returns aggregate action if there is one.
     *
     * @return aggregate action or null if there is no action of AGGREGATE type
     */
    INmeConsolidationAction getAggregatingAction();

    /**
     * Returns all matching groups.
     *
     * @return collection of matching groups
     */
    INmeMatchingOperation.INmeMatchingColumns[] getMatchings();

    /**
     * Returns matching group by name
     *
     * @param name matching group name
     * @return matching group
     */
    INmeMatchingOperation.INmeMatchingColumns getMatching(String name);

    /**
     * Returns matching operation instance.
     *
     * @return matching operation instance
     */
    INmeMatchingOperation getMatchingOperation();

    /**
     * Returns source columns of cleanse action of this entity.
     *
     * @return collection of source columns
     */
    List<INmeInstanceColumn> getSourceColumns();

    /**
     * Adds master entity defined on this instance entity.
     *
     * @param masterEntity master entity to be added
     */
    void addMasterEntity(INmeMasterEntity masterEntity);

    /**
     * Returns all master entities defined on this instance entity.
     *
     * @return collection of master entities
     */
    Collection<INmeMasterEntity> getMasterEntities();

    /**
     * Returns master entity by name.
     *
     * @param name name
     * @return master entity
     */
    Collection<INmeMasterEntity> getMasterEntity(String name);

    /**
     * Returns persistent table instance representing this entity.
     *
     * @return persistent table
     */
    INmePersistentTable getTable();

    /**
     * Returns source columns that are considered as restart columns of this entity.
     *
     * @return collection of columns
     */
    List<INmeInstanceColumn> getRestartColumns();

    /**
     * Returns key table for given restart column name.
     *
     * @param colName restart column name
     * @return key table
     */
    INmePersistentTable getKeyTable(String colName);

    /**
     * Returns index of key table for given restart column.
     *
     * @param colName restart column name
     * @return key table index or -1 if not exists
     */
    int getKeyTableIndex(String colName);

    /**
     * Returns size of key in key tables (1 for simple match, more for hierarchical match).
     *
     * @return key size
     */
    int getKeyColumnSize();
}
