/*
 * Declares edits on master and instance records: overrides, merges, splits, rematches, group
 * isolation, active flags, master record create, edit and delete, and ownership. Every method
 * apart from startPublish and preview returns void, so any outcome of the added edits can surface
 * only through the task handle from startPublish or the result of preview.
 */
package com.garnolor.nme.core.mda;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Deprecated, yet INmeMdaService.createPublishAction still hands out instances, each tied to an
 * identity.
 */
@Deprecated
public interface INmeMdaPublishAction {

    /**
     * Returns an INmeTaskHandle instead of a finished result, and may throw NmeException; preview
     * can throw the same exception type.
     */
    INmeTaskHandle startPublish() throws NmeException;

    INmeModelServices.INmePreviewResult preview() throws NmeException;

    void addSetOverrideOperation(INmeEntityBase entityBase, long recordId, Collection<NmeOverrideColumnValue> values);

    void addRemoveOverrideOperation(INmeEntityBase entityBase, long recordId, Collection<INmeColumnBase> columns);

    /**
     * The merge variants differ in shape: the master form takes many source instance ids and one
     * target master id, while the instance form takes one source master and instance id plus a
     * matching definition.
     */
    void addMergeMasterOperation(INmeMasterEntity masterEntity, Collection<Long> sourceInstanceIds, long targetMasterId);

    void addMergeInstanceOperation(INmeInstanceEntity instanceEntity, long sourceMasterId, long sourceInstanceId, INmeMatchingOperation.INmeMatchingDefinition matchingOp);

    void addSplitOperation(INmeInstanceEntity instanceEntity, List<Long> sourceInstanceIds, INmeMatchingOperation.INmeMatchingDefinition matchingOp);

    void addRematchInstanceOperation(INmeInstanceEntity instanceEntity, Collection<Long> instanceIds, INmeMatchingOperation.INmeMatchingDefinition matchingOp);

    void addRematchMasterOperation(INmeMasterEntity masterEntity, long masterId);

    void addIsolateGroupOperation(INmeInstanceEntity instanceEntity, long instanceId, INmeMatchingOperation.INmeMatchingDefinition matchingOp);

    void addUnIsolateGroupOperation(INmeInstanceEntity instanceEntity, long instanceId, INmeMatchingOperation.INmeMatchingDefinition matchingOp);

    /**
     * Paired with addRemoveActiveOverride, which takes the same entity and id but no state flag.
     */
    void addSetActiveOverride(INmeEntityBase entityBase, long id, boolean state);

    void addRemoveActiveOverride(INmeEntityBase entityBase, long id);

    void addCreateMasterRecord(INmeMasterEntity masterEntity, long masterId, Map<INmeColumnBase, Object> values);

    void addEditMasterRecord(INmeMasterEntity masterEntity, long masterId, Map<INmeColumnBase, Object> values);

    void addDeleteMasterRecord(INmeMasterEntity masterEntity, long masterId);

    void setOwnershipMaster(INmeMasterEntity masterEntity, long masterId, boolean state);

    void takeOwnershipMaster(INmeMasterEntity masterEntity, long masterId);

}
