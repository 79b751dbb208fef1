/*
 * Gathers manual data-steward operations through add calls, then runs them with execute. The
 * operations cover merges, splits, rematches, group isolation, column and active overrides, and
 * master record creation, edits, deletion, ownership and touches. Every add method returns an
 * INmeSteward, so calls can be chained before the single execute call.
 */
package com.garnolor.nme.core.model.steward;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface INmeSteward {

    /**
     * Runs the operations queued by the add methods and returns processed-record information in a
     * map keyed by Long.
     */
    Map<Long, IProcessedRecordInfo> execute() throws NmeException;

    INmeSteward addManualMergeMaster(Collection<Long> recordsToMerge, long masterGoldenId, INmeMasterEntity masterEntity);

    /**
     * Merges into the record identified by goldenId; the records to merge are given as a map from
     * string keys to golden ids.
     */
    INmeSteward addManualMergeInstance(long goldenId, Map<String, Long> mergeeGoldenIds, INmeInstanceEntity instanceEntity);

    /**
     * Split rules are passed as a List and so keep their order, while the rematch and isolate
     * variants take an unordered Collection of matching columns.
     */
    INmeSteward addManualSplit(Collection<Long> recordsToSplit, List<INmeMatchingOperation.INmeMatchingColumns> rulesToSplitBy, INmeInstanceEntity instanceEntity);

    INmeSteward addManualRematchInstance(Collection<Long> recordsToRematch, Collection<INmeMatchingOperation.INmeMatchingColumns> rulesToRematch, INmeInstanceEntity instanceEntity);

    INmeSteward addManualRematchMaster(long goldenIdToRematch, INmeMasterEntity masterEntity);

    INmeSteward addManualIsolateGroup(Collection<Long> groupsToIsolate, Collection<INmeMatchingOperation.INmeMatchingColumns> groupColumnsToIsolate, INmeInstanceEntity instanceEntity);

    INmeSteward addManualUnIsolateGroup(Collection<Long> groupsToUnIsolate, Collection<INmeMatchingOperation.INmeMatchingColumns> groupColumnsToUnIsolate, INmeInstanceEntity instanceEntity);

    /**
     * Column overrides accept any entity base, so master and instance records share them; setting,
     * removing selected columns and removing all are separate calls.
     */
    INmeSteward addSetOverride(long goldenId, Collection<NmeOverrideColumnValue> columnOverides, INmeEntityBase entity);

    INmeSteward addRemoveOverride(long goldenId, Collection<INmeColumnBase> columnsToRemoveOverides, INmeEntityBase entity);

    INmeSteward addRemoveAllOverrides(long goldenId, INmeEntityBase entityBase);

    /**
     * Active overrides are kept apart from column overrides: this call sets the active flag, and
     * addRemoveActiveOverride drops it again.
     */
    INmeSteward addSetActiveOverride(long goldenId, boolean active, INmeEntityBase entity);

    INmeSteward addRemoveActiveOverride(long goldenId, INmeEntityBase entity);

    /**
     * Create, edit, delete, ownership and touch work only on master entities and address the
     * record by golden id; create and edit take column values keyed by column.
     */
    INmeSteward addCreateMasterRecord(long goldenId, Map<INmeColumnBase, Object> columnValues, INmeMasterEntity entity);

    INmeSteward addEditMasterRecord(long goldenId, Map<INmeColumnBase, Object> columnValues, INmeMasterEntity entity);

    INmeSteward addDeleteMasterRecord(long goldenId, INmeMasterEntity entity);

    INmeSteward addSetOwnershipMaster(long goldenId, boolean owned, INmeMasterEntity entity);

    INmeSteward addTouchRecord(long goldenId, INmeMasterEntity entity);
}
