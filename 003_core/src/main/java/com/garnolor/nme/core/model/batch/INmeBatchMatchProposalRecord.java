/*
 * Batch record for a match proposal that carries a record id and a related id.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.model.INmeMatchProposalEntity;

public interface INmeBatchMatchProposalRecord extends INmeBatchRecordBase {
    @Override
    INmeMatchProposalEntity getEntity();

    long getRecordId();
    long getRelatedId();
}
