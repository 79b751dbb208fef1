/*
 * Previews a manual merge of several master records into a chosen survivor. Each request runs a
 * preview with the entity's merge preview plan and adds a manual merge through a steward on the
 * preview's batch transaction. It then returns the event that describes the survivor. The preview
 * request is disposed when the returned lambda finishes, whether it returns or throws.
 */
package com.garnolor.nme.internal.engine.model.dqf;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDataQualityFirewall;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.internal.engine.event.NmeMasterRecordEvent;
import com.garnolor.nme.internal.engine.manual.NmeSteward;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Default implementation of {@link INmeDataQualityFirewall.INmeDqfMergeService}. Uses {@link INmeModelServices.INmePreviewService}
 */
public class NmeDqfMergingService implements INmeDataQualityFirewall.INmeDqfMergeService {

    private final INmeDataModel model;
    private final INmeMasterEntity masterEntity;
    /**
     * Fetched once at construction and passed to every preview request.
     */
    private final List<INmeConsolidationAction> mergePreviewPlan;


    /**
     * Creates new instance of {@link NmeDqfMergingService}.
     *
     * @param model        data model
     * @param masterEntity master entity
     */
    public NmeDqfMergingService(INmeDataModel model, INmeMasterEntity masterEntity) {
        this.model = model;
        this.masterEntity = masterEntity;
        this.mergePreviewPlan = model.getMergePreviewPlan(masterEntity);
    }

    @Override
    public INmeDataQualityFirewall.INmeDqfMergeRequest createRequest(Collection<Long> ids, long survivor, IIdentity identity) {
        // Nothing runs until the returned request is invoked. Each invocation builds a new preview
        // service and request, so one request object can run more than once.
        return () -> {
            INmeModelServices.INmePreviewService previewService = model.getModelServices().createPreviewService();
            INmeModelServices.INmePreviewRequest request = previewService.createRequest(identity, mergePreviewPlan);
            try {
                INmeBatchTransaction transaction = request.getTransaction();
                // The steward records and executes the merge on the preview's transaction before
                // request.execute, so its changes are in that transaction when the preview plan
                // runs.
                INmeSteward steward = NmeSteward.create(transaction);
                steward.addManualMergeMaster(ids, survivor, masterEntity);
                steward.execute();
                request.execute();
                Collection<INmeMasterRecordEvent> outputMasters = request.getOutputMasters(masterEntity);
                for (INmeMasterRecordEvent outputMaster : outputMasters) {
                    // Picks the output event whose record id equals survivor. For example, merging
                    // ids 5 and 7 with survivor 7 returns the event for id 7 if the preview
                    // emitted one.
                    if (outputMaster.getRecordId() == survivor) {
                        return outputMaster;
                    }
                }
                // If the preview emitted no event for the survivor, an existing record with that
                // id is reported as a no-change event.
                Optional<INmeBatchMasterRecord> record = transaction.getMasterAccessor(masterEntity)
                        .findRecord(survivor, SearchScope.EXISTING);

                if (record.isPresent()) {
                    return NmeMasterRecordEvent.createNoChangeOf(record.get());
                }

                // Reached only when neither an output event nor an existing record with the
                // survivor id was found.
                throw new RuntimeException("Merge preview fail.");
            } finally {
                // Runs on every exit path, including the exception above.
                DisposableHolder.safeDispose(request);
            }
        };
    }
}
