package com.garnolor.nme.core.model;

/**
 * NME meta-data for match proposals entity.
 */
public interface INmeMatchProposalEntity extends INmeEntityBase {

    /** Column record_id */
    String COL_RECORD_ID = "record_id";

    /** Column related_record_id */
    String COL_RELATED_RECORD_ID = "related_record_id";

    /** Column master_id */
    String COL_MASTER_ID = "master_id";

    /** Column related_master_id */
    String COL_RELATED_MASTER_ID = "related_master_id";

    /** Column match_quality */
    String COL_MATCH_QUALITY = "match_quality";

    /** Column match_rule_name */
    String COL_MATCH_RULE_NAME = "match_rule_name";

    /** Column from_proposal_rule */
    String COL_PROPOSAL_RULE = "from_proposal_rule";
    
    /** Column from_constraint_issue */
    String COL_CONSTRAINT_ISSUE = "from_constraint_issue";

    /**
     * Returns instance entity to which this match proposal entity corresponds.
     *
     * @return instance entity
     */
    INmeInstanceEntity getInstanceEntity();
}
