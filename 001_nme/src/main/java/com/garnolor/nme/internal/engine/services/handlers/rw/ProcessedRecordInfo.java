/*
 * Keeps a per-record summary of a processed batch record: its id, a change type that can be
 * replaced later, string attributes, and lists of related summaries grouped by relation name. The
 * constructors copy the id and change type from a batch record. For instance records they also
 * capture the source_id value and the origin name as attributes. Attributes and related records
 * are copied into internal maps when the object is built. The getters return read-only views,
 * while addRelatedRecord and setRecordChangeType change the object in place.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class ProcessedRecordInfo implements IProcessedRecordInfo {
    public static final String ATTRIBUTE_ORIGIN = "origin";
    public static final String ATTRIBUTE_SOURCE_ID = "source_id";

    private final Long id;
    private final Map<String, String> attributes = new ListMap<>();
    private RecordChangeType recordChange;
    private final Map<String, List<IProcessedRecordInfo>> relatedRecords = new ListMap<>();

    /**
     * Builds a summary from attributes alone, with a null id, change type NONE and no related
     * records.
     */
    protected ProcessedRecordInfo(Map<String, String> attributes) {
        this(null, RecordChangeType.NONE, Collections.emptyMap(), attributes);
    }

    protected ProcessedRecordInfo(
        Long id,
        RecordChangeType recordChange,
        Map<String, List<IProcessedRecordInfo>> relatedRecords,
        Map<String, String> attributes
    ) {
        this.id = id;
        this.recordChange = recordChange;
        // putAll copies the entries, so later changes to the caller's maps do not reach this
        // object.
        this.attributes.putAll(attributes);
        this.relatedRecords.putAll(relatedRecords);
    }

    public ProcessedRecordInfo(INmeBatchRecordBase record) {
        this(
            record.getId(),
            record.getChangeType(),
                Collections.emptyMap(),
                Collections.emptyMap()
        );
    }

    public ProcessedRecordInfo(INmeBatchRecordBase record, Map<String, String> attributes) {
        this(
                record.getId(),
                record.getChangeType(),
                Collections.emptyMap(),
                attributes
        );
    }

    /**
     * ImmutableMap.of rejects null values, so this throws NullPointerException when the record has
     * no source_id value or its origin name is null. The cast throws ClassCastException when
     * source_id is not a String.
     */
    public ProcessedRecordInfo(INmeBatchInstanceRecord record) {
        this(
            record,
            ImmutableMap.of(
                ATTRIBUTE_SOURCE_ID, (String) record.getValue(ATTRIBUTE_SOURCE_ID),
                ATTRIBUTE_ORIGIN, record.getOriginId().getName()
            )
        );
    }

    @Override
    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public Optional<String> getAttribute(String name) {
        return Optional.ofNullable(attributes.get(name));
    }

    /**
     * The supplier runs only when the attribute is absent, so a costly default is computed only
     * when it is needed.
     */
    public String getAttribute(String name, Supplier<String> defaultValue) {
        return Optional.ofNullable(attributes.get(name)).orElseGet(defaultValue);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public RecordChangeType getRecordChange() {
        return recordChange;
    }

    @Override
    public void setRecordChangeType(RecordChangeType recordChange) {
        this.recordChange = recordChange;
    }

    @Override
    public void addRelatedRecord(String relName, IProcessedRecordInfo record) {
        // The first record under a relation name creates its list, and later records are appended
        // in call order.
        relatedRecords.computeIfAbsent(relName, k -> new ArrayList<>()).add(record);
    }

    @Override
    public Map<String, List<IProcessedRecordInfo>> getRelatedRecords() {
        // Only the outer map is wrapped; the lists it returns are the same ArrayLists that
        // addRelatedRecord appends to.
        return Collections.unmodifiableMap(relatedRecords);
    }
}
