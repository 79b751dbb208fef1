/*
 * Read-only view over one row of a draft table. Each getter reads one column by its MdmDraftColumn
 * name and casts the value to the type that column was defined with.
 */
package com.garnolor.nme.internal.engine.drafts;

import com.garnolor.nme.core.mda.api.drafts.IMdmStoredDraft;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.shared.MdmDraftColumn;

import java.util.Date;

class StoredDraft implements IMdmStoredDraft {

    /**
     * Rows are looked up on each getter call, so values come from this record object at the time
     * of the call.
     */
    private final INmeTableRecord draftRecord;

    public StoredDraft(INmeTableRecord draftRecord) {
        this.draftRecord = draftRecord;
    }

    @Override
    public String getUsername() {
        return (String) draftRecord.getValue(MdmDraftColumn.USERNAME.name());
    }

    @Override
    public String getLabel() {
        return (String) draftRecord.getValue(MdmDraftColumn.LABEL.name());
    }

    @Override
    public String getDefinition() {
        return (String) draftRecord.getValue(MdmDraftColumn.DESCRIPTION.name());
    }

    @Override
    public long getId() {
        // Unboxes to a primitive long, so the ID cell must hold a non-null Long.
        return (long) draftRecord.getValue(MdmDraftColumn.ID.name());
    }

    @Override
    public String getWorkflowStep() {
        return (String) draftRecord.getValue(MdmDraftColumn.WF_STEP.name());
    }

    @Override
    public String getWorkflowId() {
        return (String) draftRecord.getValue(MdmDraftColumn.WORKFLOW.name());
    }

    @Override
    public Date getTimeCreate() {
        return (Date) draftRecord.getValue(MdmDraftColumn.TIME_CREATE.name());
    }

    @Override
    public Date getLastChange() {
        return (Date) draftRecord.getValue(MdmDraftColumn.LAST_CHANGE.name());
    }

    @Override
    public String getHistory() {
        return (String) draftRecord.getValue(MdmDraftColumn.HISTORY.name());
    }

    @Override
    public Long getPublishId() {
        // Returned boxed because createDraft never sets PUBLISH_ID; only startPublish writes it.
        return (Long) draftRecord.getValue(MdmDraftColumn.PUBLISH_ID.name());
    }

    @Override
    public Integer getStatus() {
        // Returned boxed; this service never writes STATUS.
        return (Integer) draftRecord.getValue(MdmDraftColumn.STATUS.name());
    }

    @Override
    public String getCustom() {
        // The CUSTOM column is defined only when the service has custom fields enabled.
        return (String) draftRecord.getValue(MdmDraftColumn.CUSTOM.name());
    }
}
