/*
 * Reports the outcome of processing one record: its id, origin name, source id, change type and
 * related records grouped by relationship name. Each constructor fills the four final fields from
 * a different source. The relationship map is either built recursively from IProcessedRecordInfo
 * or grown afterwards through addRelatedRecord.
 */
package com.garnolor.nme.rest.transport;

import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ProcessedRecordDTO {

	private final Long id;
	private final String origin;
	private final String sourceId;
	private final RecordChangeType recordChange;

	/**
	 * Starts empty, so addRelatedRecord can add to it on an instance built by any of the other
	 * three constructors.
	 */
	private Map<String, List<ProcessedRecordDTO>> relationships = new HashMap<>();

	public ProcessedRecordDTO(Long id, String origin, String sourceId, RecordChangeType recordChangeType) {
		this.id = id;
		this.origin = origin;
		this.sourceId = sourceId;
		this.recordChange = recordChangeType;
	}

	public ProcessedRecordDTO(IProcessedRecordInfo processedRecordInfo) {
		this(processedRecordInfo.getId(), null, null, processedRecordInfo.getRecordChange());
		// Turns each related info into a DTO through this same constructor, recursing down the
		// whole tree of related records; origin and source id stay null on every node built this
		// way.
		this.relationships = processedRecordInfo.getRelatedRecords().entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey,
						e -> e.getValue().stream().map(ProcessedRecordDTO::new).collect(Collectors.toList())));
	}

	public ProcessedRecordDTO(INmeOriginId originId, String sourceId) {
		this(null, originId.getName(), sourceId, RecordChangeType.NONE);
	}
	
	public ProcessedRecordDTO(INmeBatchInstanceRecord record) {
		// The source id is read from the record's "source_id" value and cast, so a value there
		// that is not a String fails with ClassCastException.
		this(record.getId(), record.getOriginId().getName(), (String) record.getValue("source_id"), record.getChangeType());
	}

	public Long getId() {
		return id;
	}

	public String getOrigin() {
		return origin;
	}

	@JsonGetter(value = "source_id")
	public String getSourceId() {
		return sourceId;
	}

	public RecordChangeType getRecordChange() {
		return recordChange;
	}

	/**
	 * NON_EMPTY leaves the relationships key out of the JSON when the map is empty.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	public Map<String, List<ProcessedRecordDTO>> getRelationships() {
		return relationships;
	}

	public void addRelatedRecord(String relName, ProcessedRecordDTO record) {
		List<ProcessedRecordDTO> relList = relationships.computeIfAbsent(relName, k -> new ArrayList<>());
		relList.add(record);
	}

	@Override
	public int hashCode() {
		// relationships is left out of the hash but compared in equals; equal objects still hash
		// alike because the hashed fields are a subset of the compared ones.
		return Objects.hash(id, sourceId, origin, recordChange);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final ProcessedRecordDTO other = (ProcessedRecordDTO) obj;
		return Objects.equals(this.id, other.id) && Objects.equals(this.sourceId, other.sourceId)
				&& Objects.equals(this.origin, other.origin) && Objects.equals(this.recordChange, other.recordChange)
				&& Objects.equals(this.relationships, other.relationships);
	}
}
