/*
 * Collects manual stewarding edits to instance and master records as deferred operations, then
 * applies them either as an asynchronous publish task or as a synchronous preview. Each add or set
 * method only appends a function to a shared list, and no data changes until startPublish or
 * preview runs. Both paths go through prepareData, which builds a steward over a batch
 * transaction, replays every queued function in the order it was added and executes the steward.
 * Preview snapshots the resulting instance and non-virtual master output and disposes its request.
 * Publish hands a load runnable to the engine's executor and returns the task handle.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.mda.INmeMdaPublishAction;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.NmeOverrideColumnValue;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.internal.engine.manual.NmeSteward;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class NmeMdaPublishAction implements INmeMdaPublishAction {

    private final INmeEngine engine;
    private final IIdentity identity;
    /**
     * Filled from the constructor and pushed into the task execution context by startPublish only;
     * preview never reads it.
     */
    private final Map<String, String> parameters = new HashMap<>();
    /**
     * Queue of deferred steward calls. It is never cleared, so a second startPublish or preview
     * call replays every operation added so far, including those already applied.
     */
    private final List<Function<INmeSteward, INmeSteward>> stewardOperationFns = new ArrayList<>();

    /**
     * With an empty map, publish tasks started from this action set no context properties.
     */
    public NmeMdaPublishAction(INmeEngine engine, IIdentity identity) {
        this(engine, identity, Collections.emptyMap());
    }

    public NmeMdaPublishAction(INmeEngine engine, IIdentity identity, Map<String, String> params) {
        this.engine = engine;
        this.identity = identity;
        // putAll copies the entries, so later changes to the caller's map do not reach the task; a
        // null map throws NullPointerException here.
        parameters.putAll(params);
    }

    @Override
    public INmeTaskHandle startPublish() throws NmeException {
        NmeTaskSource tsrc = new NmeTaskSource("mda_service", identity);
        // The identity given at construction is recorded as the task source.
        NmeTaskMetadata nmd = new NmeTaskMetadata("MDM Publish", "mdm.publish", NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");
        // This provider throws whenever a restart record processor is requested.
        INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider restarter = new NmeMdaRestartRecordProcessorProvider();
        // Only prepare is overridden, so the rest of the load behaviour comes from the base
        // runnable.
        INmeTaskRunnable run = new NmeLoadTaskRunnableBase(engine.getDataModel(), restarter) {
            @Override
            protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                // The constructor parameters are copied into the execution context before any
                // queued operation is replayed.
                for (Map.Entry<String, String> p : parameters.entrySet()) {
                    ctx.setPropperty(p.getKey(), p.getValue());
                }
                prepareData(transaction, progress);
            }
        };
        INmeExecutor taskExecutor = engine.getTaskExecutor();
        // Returns a handle without waiting; the queued operations are applied when the executor
        // runs the runnable.
        return taskExecutor.invokeAsync(nmd, run);
    }

    @Override
    public INmeModelServices.INmePreviewResult preview() throws NmeException {
        INmeModelServices.INmePreviewService previewService = engine.getDataModel().getModelServices().createPreviewService();
        // The request is bound to this action's identity and owns the transaction that the
        // operations are replayed into.
        INmeModelServices.INmePreviewRequest previewReq = previewService.createRequest(identity);

        try {
            INmeBatchTransaction transaction = previewReq.getTransaction();
            // DUMMY means the preview reports no progress.
            prepareData(transaction, INmeProgressReporter.DUMMY);
            previewReq.execute();
            // The result reads all output in its constructor, so it is complete before the request
            // is disposed below.
            return new NmePreviewResult(previewReq, engine.getDataModel());
        } finally {
            // Runs on success and on failure, including when prepareData or execute throws.
            DisposableHolder.safeDispose(previewReq);
        }
    }

    private void prepareData(INmeBatchTransaction transaction, INmeProgressReporter progress) throws NmeException {
        // Work is reported as a sub-task of the caller's reporter; taskFinished in the finally
        // block closes it even when a step throws.
        INmeProgressReporter progressRe = progress.createSubtask("Processing data");
        progressRe.taskStarted();

        try {
            INmeSteward steward = NmeSteward.create(transaction);
            // The value returned by each function is ignored; every function acts on the same
            // steward through side effects, in the order of the add calls.
            stewardOperationFns.forEach(op -> op.apply(steward));
            // The steward applies the queued edits only here, within the supplied transaction.
            steward.execute();
        } finally {
            progressRe.taskFinished();
        }
    }

    @Override
    public void addSetOverrideOperation(INmeEntityBase type, long recordId, Collection<NmeOverrideColumnValue> overrides) {
        // The copy keeps the queued operation unchanged if the caller later modifies its
        // collection.
        Collection<NmeOverrideColumnValue> overridesCopy = new ArrayList<>(overrides);
        stewardOperationFns.add(steward ->
                steward.addSetOverride(recordId, overridesCopy, type));
    }

    @Override
    public void addRemoveOverrideOperation(INmeEntityBase type, long recordId, Collection<INmeColumnBase> columns) {
        Collection<INmeColumnBase> columnsCopy = new ArrayList<>(columns);
        stewardOperationFns.add(steward ->
                steward.addRemoveOverride(recordId, columnsCopy, type));
    }

    @Override
    public void addMergeInstanceOperation(INmeInstanceEntity type, long recordId, long targetMasterId, INmeMatchingOperation.INmeMatchingDefinition matching) {
        String masterIdColumn = matching.getMasterIdColumn();
        // The target is keyed by the matching's master id column, so a column named m_id with
        // target 42 gives the map {m_id=42}.
        Map<String, Long> targetMasterIds = Collections.singletonMap(masterIdColumn, targetMasterId);

        stewardOperationFns.add(steward ->
                steward.addManualMergeInstance(recordId, targetMasterIds, type));
    }

    @Override
    public void addSplitOperation(INmeInstanceEntity type, List<Long> idList, INmeMatchingOperation.INmeMatchingDefinition matching) {
        // The matching is resolved now, not at replay, so an unknown matching throws from this
        // method and nothing is queued. idList is kept as passed, not copied.
        List<INmeMatchingOperation.INmeMatchingColumns> matchings = Collections.singletonList(translateMatching(type, matching));
        stewardOperationFns.add(steward ->
                steward.addManualSplit(idList, matchings, type));
    }

    @Override
    public void addIsolateGroupOperation(INmeInstanceEntity type, long id, INmeMatchingOperation.INmeMatchingDefinition matching) {
        List<INmeMatchingOperation.INmeMatchingColumns> matchings = Collections.singletonList(translateMatching(type, matching));
        // The single id is wrapped in a one-element list for the steward call.
        stewardOperationFns.add(steward ->
                steward.addManualIsolateGroup(Collections.singletonList(id), matchings, type));
    }

    @Override
    public void addUnIsolateGroupOperation(INmeInstanceEntity type, long id, INmeMatchingOperation.INmeMatchingDefinition matching) {
        List<INmeMatchingOperation.INmeMatchingColumns> matchings = Collections.singletonList(translateMatching(type, matching));

        stewardOperationFns.add(steward ->
                steward.addManualUnIsolateGroup(Collections.singletonList(id), matchings, type));
    }

    @Override
    public void addMergeMasterOperation(INmeMasterEntity type, Collection<Long> ids, long targetMasterId) {
        // ids is held by reference, so the steward sees its contents as they are when the
        // operation is replayed.
        stewardOperationFns.add(steward ->
                steward.addManualMergeMaster(ids, targetMasterId, type));
    }

    @Override
    public void addRematchInstanceOperation(INmeInstanceEntity type, Collection<Long> idList, INmeMatchingOperation.INmeMatchingDefinition matching) {
        Collection<INmeMatchingOperation.INmeMatchingColumns> matchings = Collections.singletonList(translateMatching(type, matching));
        stewardOperationFns.add(steward ->
                steward.addManualRematchInstance(idList, matchings, type));
    }

    @Override
    public void addRematchMasterOperation(INmeMasterEntity type, long masterId) {
        stewardOperationFns.add(steward ->
                steward.addManualRematchMaster(masterId, type));
    }

    @Override
    public void addSetActiveOverride(INmeEntityBase type, long recordId, boolean overrideValue) {
        stewardOperationFns.add(steward ->
                steward.addSetActiveOverride(recordId, overrideValue, type));
    }

    @Override
    public void addRemoveActiveOverride(INmeEntityBase type, long recordId) {
        stewardOperationFns.add(steward ->
                steward.addRemoveActiveOverride(recordId, type));
    }

    @Override
    public void addCreateMasterRecord(INmeMasterEntity type, long id, Map<INmeColumnBase, Object> values) {
        // The values map is held by reference, not copied, unlike the override operations above.
        stewardOperationFns.add(steward ->
                steward.addCreateMasterRecord(id, values, type));
    }

    @Override
    public void addEditMasterRecord(INmeMasterEntity type, long id, Map<INmeColumnBase, Object> columns) {
        stewardOperationFns.add(steward ->
                steward.addEditMasterRecord(id, columns, type));
    }

    @Override
    public void addDeleteMasterRecord(INmeMasterEntity type, long id) {
        stewardOperationFns.add(steward ->
                steward.addDeleteMasterRecord(id, type));
    }

    @Override
    public void setOwnershipMaster(INmeMasterEntity type, long id, boolean ownValue) {
        stewardOperationFns.add(steward ->
                steward.addSetOwnershipMaster(id, ownValue, type));
    }

    @Override
    public void takeOwnershipMaster(INmeMasterEntity type, long id) {
        // Same as setOwnershipMaster with ownValue true.
        stewardOperationFns.add(steward ->
                steward.addSetOwnershipMaster(id, true, type));
    }

    /**
     * Scans the entity's matchings in order and returns the first one for which isSame holds
     * against the definition.
     */
    private INmeMatchingOperation.INmeMatchingColumns translateMatching(INmeInstanceEntity type, INmeMatchingOperation.INmeMatchingDefinition matchingDefinition) {
        for (INmeMatchingOperation.INmeMatchingColumns matching : type.getMatchings()) {
            if (matching.isSame(matchingDefinition)) {
                return matching;
            }
        }

        // Reached only when no matching of the entity matches the definition; the message carries
        // the definition's name.
        throw new RuntimeException("Matching not found: " + matchingDefinition.getName());
    }

    /**
     * Snapshot of the preview output, filled once from the request while it is still open.
     */
    private static class NmePreviewResult implements INmeModelServices.INmePreviewResult {

        private final Map<INmeInstanceEntity, Collection<INmeInstanceRecordEvent>> instanceOutput = new HashMap<>();
        private final Map<INmeMasterEntity, Collection<INmeMasterRecordEvent>> masterOutput = new HashMap<>();

        public NmePreviewResult(INmeModelServices.INmePreviewRequest previewReq, INmeDataModel model) throws NmeException {
            // Every instance entity of the model gets an entry, even if its output is empty.
            for (INmeInstanceEntity type : model.getInstanceLayer().getEntities()) {
                instanceOutput.put(type, previewReq.getOutputInstances(type));
            }
            for (INmeMasterView view : model.getMasterModel().getMasterViews()) {
                for (INmeMasterEntity type : view.getEntities()) {
                    // Virtual master entities are skipped, so getOutputMasters returns null for
                    // them.
                    if (type.getMasterType() == MasterEntityType.VIRTUAL) {
                        continue;
                    }
                    masterOutput.put(type, previewReq.getOutputMasters(type));
                }
            }
        }

        @Override
        public Collection<INmeInstanceRecordEvent> getOutputInstances(INmeInstanceEntity type) {
            // Returns null for an entity that was not in the model when the result was built.
            return instanceOutput.get(type);
        }

        @Override
        public Collection<INmeMasterRecordEvent> getOutputMasters(INmeMasterEntity type) {
            return masterOutput.get(type);
        }
    }

}
