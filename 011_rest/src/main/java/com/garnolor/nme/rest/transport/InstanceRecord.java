/*
 * Carries one source record for JSON transport: id, origin, source id, timestamp, a free-form
 * attribute map and named lists of nested records of the same type, so a record can hold a tree.
 * Jackson uses the annotated constructor, which reads the snake_case keys source_id and
 * source_timestamp. Id, origin and source id can be changed later through setters.
 */
package com.garnolor.nme.rest.transport;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InstanceRecord {

	private Long id;
	private String origin;
	private String sourceId;
	private String sourceTimestamp;
	private final Map<String, Object> attributes;
	private final Map<String, List<InstanceRecord>> relationships;

	/**
	 * Leaves both maps null; only id, origin and source id can be filled afterwards, through their
	 * setters.
	 */
	public InstanceRecord() {
		this.attributes = null;
		this.relationships = null;
	}

	@JsonCreator
	public InstanceRecord(@JsonProperty("id") Long id, @JsonProperty("origin") String origin,
			@JsonProperty("source_id") String sourceId, @JsonProperty("source_timestamp") String sourceTimestamp,
			@JsonProperty("attributes") Map<String, Object> attributes,
			@JsonProperty("relationships") Map<String, List<InstanceRecord>> relationships) {
		this.id = id;
		this.sourceId = sourceId;
		this.origin = origin;
		this.sourceTimestamp = sourceTimestamp;
		// unmodifiableMap wraps the caller's map without copying it, so later changes to that map
		// stay visible here; a null map stays null.
		this.attributes = (attributes == null) ? null : Collections.unmodifiableMap(attributes);
		this.relationships = (relationships == null) ? null : Collections.unmodifiableMap(relationships);
	}

	public Long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceTimestamp() {
		return sourceTimestamp;
	}
	
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Map<String, List<InstanceRecord>> getRelationships() {
		return relationships;
	}

	@Override
	public int hashCode() {
		// The timestamp is left out of both hashCode and equals, so records that differ only in
		// sourceTimestamp compare equal.
		return Objects.hash(id, sourceId, origin, attributes, relationships);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final InstanceRecord other = (InstanceRecord) obj;
		return Objects.equals(this.id, other.id) &&
				Objects.equals(this.sourceId, other.sourceId) &&
				Objects.equals(this.origin, other.origin) &&
				Objects.equals(this.attributes, other.attributes) &&
				Objects.equals(this.relationships, other.relationships);
	}

}
