/*
 * Collects, per entity type, batch master records, batch instance records and match proposal
 * records keyed by record id, plus one string duplicate detector per entity type. Callers register
 * items through the add methods and read them back either as whole maps or for a single type. The
 * getters return the live maps, so callers share and can change this state. Per-type getters
 * return null for a type with nothing registered.
 */
package com.garnolor.nme.internal.engine.manual;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeManualStewardOutput;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;

import java.util.HashMap;
import java.util.Map;

public class ManualStewardOutput implements INmeManualStewardOutput {

    /**
     * The outer key is the entity the record reports about itself, and the inner key is its id, so
     * adding a second record with the same id replaces the first.
     */
    private final Map<INmeMasterEntity, Map<Long, INmeBatchMasterRecord>> knownMasterRecords = new HashMap<>();
    private final Map<INmeInstanceEntity, Map<Long, INmeBatchInstanceRecord>> knownInstanceRecords = new HashMap<>();
    /**
     * Holds one detector per entity type; registering a detector again for a type replaces the
     * earlier one.
     */
    private final Map<INmeEntityBase, INmeDuplicateDetector<String>> knownRecordColumns = new HashMap<>();
    /**
     * The outer key is the type passed to addKnownProposal, not one read from the record.
     */
    private final Map<INmeEntityBase, Map<Long, INmeBatchMatchProposalRecord>> knownProposalRecords = new HashMap<>();

    public Map<INmeInstanceEntity, Map<Long, INmeBatchInstanceRecord>> getKnownInstanceRecords() {
        return knownInstanceRecords;
    }

    public Map<INmeMasterEntity, Map<Long, INmeBatchMasterRecord>> getKnownMasterRecords() {
        return knownMasterRecords;
    }

    public Map<INmeEntityBase, INmeDuplicateDetector<String>> getKnownRecordColumns() {
        return knownRecordColumns;
    }

    public Map<INmeEntityBase, Map<Long, INmeBatchMatchProposalRecord>> getKnownProposalRecords() {
        return knownProposalRecords;
    }

    public Map<Long, INmeBatchMasterRecord> getKnownMasterRecords(INmeMasterEntity type) {
        return knownMasterRecords.get(type);
    }

    public Map<Long, INmeBatchInstanceRecord> getKnownInstanceRecords(INmeInstanceEntity type) {
        return knownInstanceRecords.get(type);
    }

    public INmeDuplicateDetector<String> getKnownRecordColumns(INmeEntityBase type) {
        return knownRecordColumns.get(type);
    }

    public Map<Long, INmeBatchMatchProposalRecord> getKnownProposalRecords(INmeEntityBase type) {
        return knownProposalRecords.get(type);
    }

    public void addKnownMasterRecord(INmeBatchMasterRecord record) {
        // Creates the inner map on first use; the next line looks it up again by getEntity(), so
        // both calls must yield the same key.
        knownMasterRecords.computeIfAbsent(record.getEntity(), k -> new HashMap<>());
        knownMasterRecords.get(record.getEntity()).put(record.getId(), record);
    }

    public void addKnownInstanceRecord(INmeBatchInstanceRecord record) {
        knownInstanceRecords.computeIfAbsent(record.getEntity(), k -> new HashMap<>());
        knownInstanceRecords.get(record.getEntity()).put(record.getId(), record);
    }

    public void addKnownRecordColumnsDuplicator(INmeDuplicateDetector<String> detector, INmeEntityBase type) {
        knownRecordColumns.put(type, detector);
    }

    /**
     * Requires addKnownRecordColumnsDuplicator to have been called for this type first; otherwise
     * get returns null and the call fails.
     */
    public void addKnownRecordColumns(String columns, INmeEntityBase type) throws NmeException {
        knownRecordColumns.get(type).addItem(columns);
    }

    public void addKnownProposal(INmeBatchMatchProposalRecord record, INmeEntityBase type) {
        knownProposalRecords.computeIfAbsent(type, k -> new HashMap<>());
        knownProposalRecords.get(type).put(record.getId(), record);
    }
}
