/*
 * Change event for a match proposal, carrying a record id and a related id.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.model.INmeMatchProposalEntity;

public interface INmeMatchProposalRecordEvent extends INmeRecordEventBase {
    INmeMatchProposalEntity getEntity();

    long getRecordId();

    long getRelatedId();
}
