/*
 * Declares the draft service: it creates, updates, moves, publishes, deletes and reads stored
 * drafts, maps records to drafts, and searches drafts with a draft filter. Drafts come back as
 * IMdmStoredDraft values and are addressed by their long id in every call that changes one.
 */
package com.garnolor.nme.core.mda.api.drafts;

import com.garnolor.nme.core.mda.api.IMdmDraftFindResult;
import com.garnolor.nme.shared.MdmDraftColumn;

import java.util.Collection;
import java.util.Date;
import java.util.function.Function;

public interface IMdmDraftServiceApi {
    boolean isCustomFieldEnabled();

    Collection<IMdmDraftColumn> getDraftColumns();

    IMdmStoredDraft createDraft(String username, String label, Date timeCreate, String definition, String workflowId, String workflowStep, String custom);

    void updateDraft(long id, String definition, String metadata, Collection<Long> usedPolicies);

    void moveDraft(long id, String workflowId, String workflow);

    void startPublish(long id, long jobId);

    void updateHistory(long id, String history);

    void deleteDraft(long id, String user, boolean isUserLogged);

    IMdmStoredDraft getDraft(long id, boolean loadDefinition);

    Collection<Long> getRecordDrafts(long entityId, boolean loadOnlyActive);

    /**
     * Returns a mapper, not a map, so draft ids are read per record through getDraftIds on the
     * result.
     */
    IMdmRecordToDraftMapper getRecordsToDraftsIds(Collection<Long> recordIds);

    IMdmDraftFindResult<IMdmStoredDraft> findDrafts(IMdmDraftFilter filter, boolean loadMetadata);

    Collection<IMdmStoredDraft> getInconsistentWorkflowStepDrafts(Collection<IMdmWorkflowWithStep> workflowsWithSteps);

    Function<MdmDraftColumn, String> getDraftDbNameProvider();

    /**
     * Pairs a workflow name with a step name, and a collection of these is passed to
     * getInconsistentWorkflowStepDrafts.
     */
    interface IMdmWorkflowWithStep {
        String workflowName();

        String stepName();
    }
}
