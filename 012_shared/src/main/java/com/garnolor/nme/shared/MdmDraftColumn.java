package com.garnolor.nme.shared;

/**
 * Columns of a draft listing; trailing comments give the shown header text, and the last five
 * constants carry none.
 */
public enum MdmDraftColumn {
    ID, // ID
    LABEL, // Label
    USERNAME, // Created by
    TIME_CREATE, // Date created
    LAST_CHANGE, // Last change
    WF_STEP, // Current workflow step
    WORKFLOW, // Workflow
    DESCRIPTION,
    HISTORY,
    PUBLISH_ID,
    STATUS,
    CUSTOM
}
