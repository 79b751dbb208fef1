/*
 * Typed view over a match proposal record; each default getter reads a fixed column name and casts
 * the result.
 */
package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.model.INmeMatchProposalEntity;

import java.math.BigDecimal;

public interface INmeMatchProposalRecord extends INmeRecordBase {

    @Override
    INmeMatchProposalEntity getEntity();

    /**
     * Unboxes a Long, so a null or non-Long column value throws instead of yielding zero.
     */
    default long getRelatedMasterId() {
        return (Long) getValue("related_master_id");
    }

    default long getMatchRelatedId() {
        return (Long) getValue("related_record_id");
    }

    default BigDecimal getMatchQuality() {
        return (BigDecimal) getValue("match_quality");
    }

    default String getMatchRuleName() {
        return (String) getValue("match_rule_name");
    }
}
