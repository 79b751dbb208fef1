/*
 * Declares the draft operations the core exposes: creating, reading, updating, deleting and
 * searching stored drafts, mapping records to the drafts that hold them, moving records between
 * universal views, and starting a publish workflow for a draft. Drafts are addressed by a long id
 * throughout, and several reads take a loadRecordIds flag that chooses whether record ids come
 * back with each draft.
 */
package com.garnolor.nme.core.drafts;

import com.garnolor.nme.core.mda.api.IMdmDraftFindResult;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftColumn;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftServiceApi;
import com.garnolor.nme.core.mda.api.drafts.IMdmRecordToDraftMapper;
import com.garnolor.nme.core.mda.api.drafts.IMdmStoredDraft;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Collection;
import java.util.Date;

public interface INmeDraftService {
    //DRAFTS
    boolean isCustomFieldEnabled();

    Collection<IMdmDraftColumn> getDraftColumns();

    IMdmStoredDraft createDraft(String name, String description, Date expiresAt, String behaviour
            , String originalUvName, String targetUvName, String uvName);

    IMdmStoredDraft getDraft(long draftId, boolean loadRecordIds);

    /**
     * recordsToAddIds lists records to add to the draft, and the signature offers no way to remove
     * records.
     */
    void updateDraft(long draftId, String newDraftName, String newDescription
            , Collection<Long> recordsToAddIds);

    void deleteDraft(long draftId, String uvName, boolean deleteInstance);

    /**
     * Paged search in which offset is a long while limit is an int; sp filters the drafts and
     * orderBy sets their order.
     */
    IMdmDraftFindResult<IMdmStoredDraft> findDrafts(NmeSearchParameters sp, long offset, int limit
            , NmeOrderDefinition orderBy, boolean loadRecordIds);

    Collection<Long> getRecordDrafts(long recordId, boolean loadRecordIds);

    IMdmRecordToDraftMapper getRecordsToDraftsIds(Collection<Long> recordIds);

    Collection<IMdmStoredDraft> getInconsistentWorkflowStepDrafts(Collection<IMdmDraftServiceApi.IMdmWorkflowWithStep> workflowWithStep);

    void moveDraft(long recordId, String universalViewName, String newUniversalViewName);

    void updateDraftHistory(long draftId, String newUniversalViewName);

    void startPublish(long draftId, long workflowId);
}
