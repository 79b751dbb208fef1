/*
 * Exposes the draft service to MDA callers and passes nearly every call straight to the wrapped
 * INmeDraftService. findDrafts is the one place that adds logic before delegating. It converts the
 * draft filter into search parameters and an order with MdmDraftFilterConverter, using the
 * database type given at construction. getDraftDbNameProvider builds a lookup from a draft column
 * to the name of its matching IMdmDraftColumn.
 */
package com.garnolor.nme.internal.engine.drafts;

import com.garnolor.nme.core.drafts.INmeDraftService;
import com.garnolor.nme.core.mda.api.IMdmDraftFindResult;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftColumn;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftFilter;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftServiceApi;
import com.garnolor.nme.core.mda.api.drafts.IMdmRecordToDraftMapper;
import com.garnolor.nme.core.mda.api.drafts.IMdmStoredDraft;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.shared.MdmDraftColumn;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.util.Collection;
import java.util.Date;
import java.util.function.Function;

/**
 * Implementation of the draft service for MDA.
 *
 *
 */
public class MdmDraftServiceApi implements IMdmDraftServiceApi {

    private final INmeDraftService draftService;
    /**
     * Read only by findDrafts, for SQL condition conversion. It is not final, although nothing in
     * this class reassigns it.
     */
    private RdmExprDatabaseType dbType;

    /**
     * Constructor.
     *
     * @param draftService Draft service.
     * @param dbType DB type
     */
    public MdmDraftServiceApi(INmeDraftService draftService, RdmExprDatabaseType dbType) {
        this.draftService = draftService;
        this.dbType = dbType;
    }

    public boolean isCustomFieldEnabled() {
        return draftService.isCustomFieldEnabled();
    }

    public Collection<IMdmDraftColumn> getDraftColumns() {
        return draftService.getDraftColumns();
    }

    public IMdmStoredDraft createDraft(String label, String username, Date originDate, String workflowStep, String workflowName, String history, String customField) {
        return draftService.createDraft(label, username, originDate, workflowStep, workflowName, history, customField);
    }

    public void updateDraft(long id, String label, String operations, Collection<Long> recordsIds) {
        draftService.updateDraft(id, label, operations, recordsIds);
    }

    public void moveDraft(long id, String step, String history) {
        draftService.moveDraft(id, step, history);
    }

    public void startPublish(long id, long transactionId) {
        draftService.startPublish(id, transactionId);
    }

    public void updateHistory(long id, String history) {
        // Delegates to updateDraftHistory, whose name differs from this method's.
        draftService.updateDraftHistory(id, history);
    }

    public void deleteDraft(long id, String history, boolean moveHistory) {
        draftService.deleteDraft(id, history, moveHistory);
    }

    public IMdmStoredDraft getDraft(long id, boolean history) {
        return draftService.getDraft(id, history);
    }

    public Collection<Long> getRecordDrafts(long id, boolean history) {
        return draftService.getRecordDrafts(id, history);
    }

    public IMdmRecordToDraftMapper getRecordsToDraftsIds(Collection<Long> recordIds) {
        return draftService.getRecordsToDraftsIds(recordIds);
    }

    public IMdmDraftFindResult<IMdmStoredDraft> findDrafts(IMdmDraftFilter filter, boolean history) {
        // The draft columns are fetched from the service on every call. The search is null when
        // the filter allows no workflow steps, and it is passed on unchanged.
        NmeSearchParameters search = MdmDraftFilterConverter.convertFilter(filter, draftService.getDraftColumns(), dbType);

        // This runs after the filter conversion and throws if the filter sorts on more than one
        // column, so no search is made in that case.
        NmeOrderDefinition orderBy = MdmDraftFilterConverter.convertOrder(filter);
        // Start and limit are taken from the filter as they are, for paging.
        return draftService.findDrafts(search, filter.getStart(), filter.getLimit(), orderBy, history);
    }

    public Collection<IMdmStoredDraft> getInconsistentWorkflowStepDrafts(Collection<IMdmWorkflowWithStep> workflowWithSteps) {
        return draftService.getInconsistentWorkflowStepDrafts(workflowWithSteps);
    }

    public Function<MdmDraftColumn, String> getDraftDbNameProvider() {
        // The columns are fetched once, when the provider is built, and captured by the lambda;
        // later calls to the provider reuse this same collection.
        Collection<IMdmDraftColumn> draftColumns = draftService.getDraftColumns();
        // Each lookup scans the captured columns in order and returns null when none matches, so
        // callers must handle a missing name.
        return column -> {
            for (IMdmDraftColumn draftColumn : draftColumns) {
                if (draftColumn.getDraftColumn().equals(column)) {
                    return draftColumn.getName();
                }
            }
            return null;
        };
    }
}
