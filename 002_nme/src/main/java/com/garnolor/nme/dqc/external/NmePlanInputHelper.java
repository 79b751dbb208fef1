/*
 * Fills a plan runner's input steps from entity records by walking a tree of configured
 * relationships. For each level it writes the selected columns of the current records to the input
 * named by the path. Then, for each relationship, it traverses from those records to the related
 * ones and recurses with the path extended by "." and the relationship name. Example: root "in"
 * with relationship "orders", which holds a nested "items", fills inputs "in", "in.orders" and
 * "in.orders.items". Parents may be master or instance entities.
 */
package com.garnolor.nme.dqc.external;

import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;

import java.util.ArrayList;
import java.util.Collection;

public class NmePlanInputHelper {

    /**
     * IN names the root input. DELIMITER joins path segments and is also used for the metadata
     * step names in ExternalDataProviderConfig.
     */
    public static final String IN = "in";
    public static final String DELIMITER = ".";

    private NmePlanInputHelper() {
    }

    /**
     * Columns are written before relationships. The recursion through addRelInputs ends at beans
     * with an empty relationships array.
     */
    public static void addDataInputs(IPlanRunner runner, Collection<INmeRecordBase> records, String in,
                                     ColumnBean[] columns, INmeEntityBase parent, RelationshipBean[] relationships) throws ProcessingException, NmeException {
        addColumnInputs(runner, records, in, columns);
        addRelInputs(runner, records, parent, relationships, in);
    }

    private static void addRelInputs(IPlanRunner runner, Collection<INmeRecordBase> records, INmeEntityBase parentType,
                                     RelationshipBean[] relationshipBeans, String path) throws ProcessingException, NmeException {
        for (RelationshipBean relationshipBean : relationshipBeans) {
            // Related records of all current records are merged into one list, so one input step
            // gets every record at that level, and duplicates are kept.
            Collection<INmeRecordBase> relRecords = new ArrayList<>();
            INmeEntityBase child;
            // Master and instance relationships have separate APIs, so each record is adapted to
            // the record type that matches the parent entity.
            switch (parentType.getEntityId().getType()) {
                case MASTER:
                    INmeMasterRelationship mRelationship = parentType.adapt(INmeMasterEntity.class)
                            .getRelationshipByName(relationshipBean.getRelName());
                    for (INmeRecordBase record : records) {
                        // The SERVICES_RANGE_MAX_COUNT runtime parameter is passed as the second
                        // argument of each traversal.
                        relRecords.addAll(mRelationship.traverse(record.adapt(INmeMasterRecord.class),
                                NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue()));
                    }
                    // The relationship's child becomes the parent type for the next level of
                    // recursion.
                    child = mRelationship.getChild();
                    break;
                case INSTANCE:
                    INmeInstanceRelationship iRelationship = parentType.adapt(INmeInstanceEntity.class)
                            .getRelationshipByName(relationshipBean.getRelName());
                    for (INmeRecordBase record : records) {
                        relRecords.addAll(iRelationship.traverse(record.adapt(INmeInstanceRecord.class),
                                NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue()));
                    }
                    child = iRelationship.getChild();
                    break;
                default:
                    // Any other entity type aborts the whole input build.
                    throw new NmeException("Unexpect behavior: unsupported type for relations plan input step: " +
                            parentType.getEntityId().getType());
            }

            String inputName = path + NmePlanInputHelper.DELIMITER + relationshipBean.getRelName();
            // The recursion runs even when no related records were found, so nested levels get no
            // rows.
            addDataInputs(runner, relRecords, inputName, relationshipBean.getColumns(),
                    child, relationshipBean.getRelationships());
        }
    }

    private static void addColumnInputs(IPlanRunner runner, Collection<INmeRecordBase> records, String inputName,
                                        ColumnBean[] columns) throws ProcessingException {
        // With no columns configured, the input step is never looked up, so the plan need not
        // define it. The relationships below it are still processed.
        if (columns.length > 0) {
            IRecordCacheInputStep inputStep = runner.getInput(inputName);
            for (INmeRecordBase record : records) {
                StepDataRecord stepDataRecord = new StepDataRecord();
                for (ColumnBean column : columns) {
                    // Each column name serves both as the entity column and as the plan field
                    // name, and each value is converted to the plan's type.
                    stepDataRecord.setValue(column.getName(), PlanColumnHelper.toDqcType(record.getValue(column.getName())));
                }
                inputStep.addDataRecord(stepDataRecord);
            }
        }
    }
}
