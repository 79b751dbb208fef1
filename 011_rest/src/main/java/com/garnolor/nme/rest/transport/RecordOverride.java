/*
 * Models a request to override attribute values on a single record, addressed by record type,
 * entity type and record id. The two nested subclasses fix the record type to "instance" or
 * "master", and the master one also carries a view name. Within this class those simple names
 * refer to the nested classes, not to the top-level transport classes with the same names.
 * AttributeOverrideList and AttributeSelector each copy a collection into a read-only set and
 * compare by content.
 */
package com.garnolor.nme.rest.transport;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class RecordOverride {

	private final String recordType;
	private final String entityType;
	private final long recordId;
	/**
	 * Unwrapped serialization writes the list's own properties, namely its overrides array,
	 * straight into this object's JSON instead of under a nested key.
	 */
	@JsonUnwrapped
	private final AttributeOverrideList overrides;

	protected RecordOverride(String recordType, String entityType, long recordId, AttributeOverrideList overrides) {
		super();
		this.recordType = recordType;
		this.entityType = entityType;
		this.recordId = recordId;
		this.overrides = overrides;
	}

	public String getRecordType() {
		return recordType;
	}

	public String getEntityType() {
		return entityType;
	}

	public long getRecordId() {
		return recordId;
	}

	public AttributeOverrideList getOverrides() {
		return overrides;
	}

	/**
	 * Passes record type "instance" to the base constructor and adds no state of its own.
	 */
	public static class InstanceRecord extends RecordOverride {

		private static final String RECORD_TYPE_INSTANCE = "instance";

		public InstanceRecord(String entityType, long recordId, AttributeOverrideList overrides) {
			super(RECORD_TYPE_INSTANCE, entityType, recordId, overrides);
		}

	}

	public static class MasterRecord extends RecordOverride {

		private final String viewName;

		private static final String RECORD_TYPE_MASTER = "master";

		public MasterRecord(String viewName, String entityType, long recordId, AttributeOverrideList overrides) {
			super(RECORD_TYPE_MASTER, entityType, recordId, overrides);
			this.viewName = viewName;
		}

		public String getViewName() {
			return viewName;
		}

	}

	/**
	 * Pairs an attribute name with a value of any type; it defines no equals or hashCode, so it
	 * falls back to Object identity.
	 */
	public static class AttributeOverride {

		private final String attributeName;
		private final Object value;

		@JsonCreator
		public AttributeOverride(@JsonProperty("attributeName") String attributeName,
				@JsonProperty("value") Object value) {
			this.attributeName = attributeName;
			this.value = value;
		}

		public String getAttributeName() {
			return attributeName;
		}

		public Object getValue() {
			return value;
		}

	}

	public static class AttributeOverrideList implements Serializable {

		private final Set<AttributeOverride> overrides;

		@JsonCreator
		public AttributeOverrideList(@JsonProperty("overrides") Collection<AttributeOverride> overrides) {
			// Because AttributeOverride keeps identity equality, the HashSet copy drops only
			// repeated references to the same object, not two separate overrides with equal name
			// and value. A null collection throws NullPointerException.
			this.overrides = Collections.unmodifiableSet(new HashSet<>(overrides));
		}

		public Set<AttributeOverride> getOverrides() {
			return overrides;
		}

		@Override
		public int hashCode() {
			return Objects.hash(overrides);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}

			final AttributeOverrideList other = (AttributeOverrideList) obj;
			// The size check plus containment in both directions compares the sets by content,
			// regardless of order.
			return this.overrides.size() == other.overrides.size() && this.overrides.containsAll(other.overrides)
					&& other.overrides.containsAll(this.overrides);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("overrides", overrides).toString();
		}
	}
	
	public static class AttributeSelector implements Serializable {
		private final Set<String> attributes;

		@JsonCreator
		public AttributeSelector(@JsonProperty("attributes") Collection<String> overrides) {
			// Attribute names are deduplicated by String equality, so ["a","a","b"] becomes a
			// two-element set; a null collection throws NullPointerException.
			this.attributes = Collections.unmodifiableSet(new HashSet<>(overrides));
		}

		public Set<String> getAttributes() {
			return attributes;
		}

		@Override
		public int hashCode() {
			return Objects.hash(attributes);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}

			final AttributeSelector other = (AttributeSelector) obj;
			return this.attributes.size() == other.attributes.size() && this.attributes.containsAll(other.attributes)
					&& other.attributes.containsAll(this.attributes);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("attributes", attributes).toString();
		}
	}

}
