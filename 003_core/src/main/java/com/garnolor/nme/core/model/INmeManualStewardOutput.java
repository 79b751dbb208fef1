/*
 * Exposes the records known to manual steward functions, grouped per entity: master, instance and
 * match proposal records, each kept in a map keyed by a Long id, plus an INmeDuplicateDetector of
 * String for each entity's record columns. Each of the four kinds has two getters, one taking a
 * single entity and one returning the whole map keyed by entity.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;

import java.util.Map;

/**
 * Output working data model for manual steward functions. Content contains all data in corresponding NME entities. 
 */
public interface INmeManualStewardOutput {

    public Map<Long, INmeBatchMasterRecord> getKnownMasterRecords(INmeMasterEntity entity);

    public Map<Long, INmeBatchInstanceRecord> getKnownInstanceRecords(INmeInstanceEntity entity);

    /**
     * Takes the base entity type, so the same call serves master and instance entities.
     */
    public INmeDuplicateDetector<String> getKnownRecordColumns(INmeEntityBase entity);

    public Map<Long, INmeBatchMatchProposalRecord> getKnownProposalRecords(INmeEntityBase entity);

    public Map<INmeMasterEntity, Map<Long, INmeBatchMasterRecord>> getKnownMasterRecords();

    public Map<INmeInstanceEntity, Map<Long, INmeBatchInstanceRecord>> getKnownInstanceRecords();

    public Map<INmeEntityBase, INmeDuplicateDetector<String>> getKnownRecordColumns();

    public Map<INmeEntityBase, Map<Long, INmeBatchMatchProposalRecord>> getKnownProposalRecords();

}
