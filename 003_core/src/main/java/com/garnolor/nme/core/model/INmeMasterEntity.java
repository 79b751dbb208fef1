package com.garnolor.nme.core.model;

import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.op.INmeMergingOperation;
import com.garnolor.nme.core.model.related.INmeRelatedRecordResolver;
import com.garnolor.nme.core.persistence.INmePersistentTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * NME engine meta-data for master entity.
 */
public interface INmeMasterEntity extends INmeEntityBase, INmeOverridableEntity{

    /**
     * Kept as a plain String so the name can be used without the NmeColumn, and COL_MODIFIED_BY is
     * built from it.
     */
    public static final String ENG_MODIFIED_BY = "eng_modified_by";

    /** Column duplicate_id */
    String COL_DUPLICATE_ID = "duplicate_id";

    /** Column uni_key */
    String COL_UNI_KEY = "uni_key";

    /** Column eng_nature */
    NmeColumn COL_ENG_NATURE = new NmeColumn("eng_nature", EntityColumnType.BOOLEAN);

    /** Column eng_modified_by */
    NmeColumn COL_MODIFIED_BY = new NmeColumn(ENG_MODIFIED_BY, EntityColumnType.STRING, 1000);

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
            COL_ENG_NATURE,
            COL_MODIFIED_BY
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
        // Searches only the master engine set, which holds eng_nature and eng_modified_by instead
        // of the instance source columns. Name matching is exact.
        for (NmeColumn col : engineColumnsSet) {
            if (col.getName().equals(name)) {
                return col;
            }
        }
        // Null when the name is not a master engine column.
        return null;
    }

    /**
     * Returns set of supported engine columns of this entity.
     *
     * @return engine columns set
     */
    @Override
    default Collection<? extends INmeColumnBase> getEngineColumns() {
        // Shared static set, separate from the instance entity set of the same field name.
        // Changing it affects every master entity.
        return engineColumnsSet;
    }

    /**
     * Returns master entity view associated with this master entity.
     *
     * @return view
     */
    INmeMasterView getView();

    /**
     * Returns type of entity in master view.
     *
     * @return type of entity
     */
    MasterEntityType getMasterType();

    /**
     * Narrowed to master columns, so their origin and overridability are available.
     */
    @Override
    INmeMasterColumn getColumnByName(String name);

    /**
     * Covariant override listing master columns only.
     */
    @Override
    Collection<INmeMasterColumn> getColumns();

    /**
     * Covariant override listing master relationships only.
     */
    @Override
    Collection<INmeMasterRelationship> getRelationships();


    /**
     * Narrowed lookup returning a master relationship.
     */
    @Override
    INmeMasterRelationship getRelationshipByName(String name);

    /**
     * Returns related records resolver service.
     * 
     * @return related records resolver service
     */
    INmeRelatedRecordResolver getRelatedRecordResolver();

    /**
     * Returns set of foreign key columns that identify referenced master entity
     * 
     * @return foreign key column names
     */
    public Collection<String> getForeignKeyColumnsToIds();

    /**
     * Returns external relationship defined on master entity by name.
     *
     * @param name  external relationship name
     * @return external relationship
     */
    INmeMasterExternalRelationship getExternalRelationshipByName(String name);

    /**
     * Returns all external relationships defined on this master entity.
     *
     * @return collection of external relationships
     */
    Collection<INmeMasterExternalRelationship> getExternalRelationships();

    /**
     * Returns all consolidation actions defined on this master entity.
     *
     * @return collection of consolidation actions
     */
    Collection<INmeConsolidationAction> getConsolidationActions();

    /**
     * Returns validate action on this master entity consolidation if defined.
     *
     * @return validate action or null
     */
    INmeConsolidationAction getValidateAction();

    /**
     * Returns lifecycle if this master entity.
     * 
     * @return lifecycle
     */
    INmeMasterLifeCycleConfig.INmeMasterLifeCycle getLifeCycle();

    /**
     * Returns master table of this entity.
     *
     * @return master table
     */
    INmePersistentTable getTable();

    /**
     * Setter for position columns.
     *
     * @param columns position columns
     */
    void setRestartColumns(Set<String> columns);

    /**
     * Consolidation side of this master entity: merging, grouping and matching.
     */
    INmeMasterConsolidation getConsolidation();
    
    /**
     * Authoring side of this master entity: matching action, key table and matching columns.
     */
    INmeMasterAuthoring getAuthoring();

    /**
     * Describes how master records are produced from instance records.
     */
    public interface INmeMasterConsolidation {

        /**
         * Returns merging action if defined on this entity.
         *
         * @return merging action or null
         */
        INmeMergingOperation.INmeMergingAction getMergingAction();

        /**
         * Returns name of instance column that is used to group output master by.
         *
         * @return group by column name
         */
        String getGroupingColumn();

        /**
         * Returns instance entity that is used to group output master by.
         *
         * @return instance entity instance
         */
        INmeInstanceEntity getCorrespondingInstanceEntity();

        /**
         * Returns matching operation collection corresponding to master entity.
         *
         * @return matching operation columns
         */
        INmeMatchingOperation.INmeMatchingColumns getMatching();

    }
    
    /**
     * Describes the matching configuration used when master records are authored.
     */
    public interface INmeMasterAuthoring {

        /**
         * Consolidation action that performs matching during authoring.
         */
        INmeConsolidationAction getMatchingAction();
        
        /**
         * Key table used by the authoring matching.
         */
        INmePersistentTable getKeyTable();
        
        /**
         * Resolves the matching column for a named matching and an instance column. The arguments
         * and the result are untyped Objects.
         */
        Object getMatchingColumn(String matchingName, Object instanceColumn);
    }

}
