/*
 * Holds a merged record for JSON transport: an id, an attribute map and named lists of nested
 * master records. Equality and hashing look only at attributes and relationships, never at id.
 */
package com.garnolor.nme.rest.transport;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MasterRecord {

	private Map<String, Object> attributes;
	private Map<String, List<MasterRecord>> relationships;
	private Long id;

	@JsonCreator
	public MasterRecord(@JsonProperty("id") Long id, @JsonProperty("attributes") Map<String, Object> attributes,
			@JsonProperty("relationships") Map<String, List<MasterRecord>> relationships) {
		this.id = id;
		// Attributes are copied before wrapping, so later changes to the caller's map have no
		// effect here. A null attributes map fails with NullPointerException from the HashMap copy
		// constructor, while null relationships stay null.
		this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
		this.relationships = (relationships == null) ? null
				: Collections.unmodifiableMap(new HashMap<>(relationships));
	}

	/**
	 * Leaves every field null, including attributes.
	 */
	public MasterRecord() {

	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Map<String, List<MasterRecord>> getRelationships() {
		return relationships;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(attributes, relationships);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final MasterRecord other = (MasterRecord) obj;
		return Objects.equals(this.relationships, other.relationships) && Objects.equals(this.attributes, other.attributes);

	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("relationships", relationships).add("attributes", attributes)
				.toString();
	}
}
