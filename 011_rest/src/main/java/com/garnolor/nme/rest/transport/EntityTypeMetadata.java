/*
 * Describes one entity type for JSON transport: its name, its columns, its relationships and a URI
 * string for fetching a record by id. Jackson builds instances through the annotated constructors
 * of the outer class and of the nested Column and Relationship value classes. The equals and
 * hashCode of those nested classes let the outer constructor drop duplicates when it copies the
 * incoming collections into read-only sets. Fields are final and the sets are read-only, so
 * equality and hashing depend only on the constructor arguments.
 */
package com.garnolor.nme.rest.transport;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class EntityTypeMetadata implements Serializable {

    private final String entityTypeName;
    /**
     * Read-only HashSet copy of the constructor's collection, so iteration order need not match
     * the order received.
     */
    private final Set<Column> columns;
    private final Set<Relationship> relationships;

    private final String recordByIdUri;

    /**
     * NON_NULL drops null fields from the JSON output, so a column without a positive size is
     * written with no size key.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class Column implements Serializable {

        private final String name;
        private final String type;
        private final Integer size;

        @JsonCreator
        public Column(
                @JsonProperty("name") String name,
                @JsonProperty("type") String type,
                @JsonProperty("size") Integer size) {
            this.name = name;
            this.type = type;
            // Only a positive size is kept; null, zero and negative values all become null, so a
            // column sent with size 0 equals and hashes the same as one sent with no size.
            // Example: size 255 is stored as 255, while size -1 becomes null and is then omitted
            // on output.
            if (size != null && size > 0) {
                this.size = size;
            } else {
                this.size = null;
            }
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Integer getSize() {
            return size;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping the hash contract needed
            // for set membership.
            return Objects.hash(name, type, size);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class match rather than instanceof, so an instance of any subclass never
            // equals a Column.
            if (getClass() != obj.getClass()) {
                return false;
            }

            final Column other = (Column) obj;
            return Objects.equals(this.name, other.name) &&
                    Objects.equals(this.type, other.type) &&
                    Objects.equals(this.size, other.size);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("type", type)
                    .add("size", size)
                    .toString();
        }
    }

    /**
     * Describes a link between a parent and a child by their names and the key column on each
     * side, plus a backward flag; the constructor stores every value exactly as given.
     */
    public static class Relationship implements Serializable {

        private final String name;
        private final String parent;
        private final String parentKeyColumn;
        private final String child;
        private final String childKeyColumn;
        private final boolean backward;

        @JsonCreator
        public Relationship(
                @JsonProperty("name") String name,
                @JsonProperty("parent") String parent,
                @JsonProperty("parentKeyColumn") String parentKeyColumn,
                @JsonProperty("child") String child,
                @JsonProperty("childKeyColumn") String childKeyColumn,
                @JsonProperty("backward") boolean backward) {
            this.name = name;
            this.parent = parent;
            this.parentKeyColumn = parentKeyColumn;
            this.child = child;
            this.childKeyColumn = childKeyColumn;
            this.backward = backward;
        }

        public String getName() {
            return name;
        }

        public String getParent() {
            return parent;
        }

        public String getParentKeyColumn() {
            return parentKeyColumn;
        }

        public String getChild() {
            return child;
        }

        public String getChildKeyColumn() {
            return childKeyColumn;
        }

        public boolean isBackward() {
            return backward;
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes the boolean and includes it in the hash, so two links that differ
            // only in backward are separate set members.
            return Objects.hash(name, parent, parentKeyColumn, child, childKeyColumn, backward);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            final Relationship other = (Relationship) obj;
            return Objects.equals(this.name, other.name) &&
                    Objects.equals(this.parent, other.parent) &&
                    Objects.equals(this.parentKeyColumn, other.parentKeyColumn) &&
                    Objects.equals(this.child, other.child) &&
                    Objects.equals(this.childKeyColumn, other.childKeyColumn) &&
                    Objects.equals(this.backward, other.backward);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("parent", parent)
                    .add("parentKeyColumn", parentKeyColumn)
                    .add("child", child)
                    .add("childKeyColumn", childKeyColumn)
                    .add("backward", backward)
                    .toString();
        }
    }

    @JsonCreator
    public EntityTypeMetadata(
            @JsonProperty("entityTypeName") String entityTypeName,
            @JsonProperty("columns") Collection<Column> columns,
            @JsonProperty("relationships") Collection<Relationship> relationships,
            @JsonProperty("recordByIdUri") String recordByIdUri) {
        this.entityTypeName = entityTypeName;
        // Copying into a HashSet drops duplicate columns by Column.equals, and a null collection
        // fails here with NullPointerException because HashSet's copy constructor rejects null.
        // The wrapper stops callers of getColumns from changing the set.
        this.columns = Collections.unmodifiableSet(new HashSet<>(columns));
        // Same copy and duplicate removal as for columns, using Relationship.equals.
        this.relationships = Collections.unmodifiableSet(new HashSet<>(relationships));
        this.recordByIdUri = recordByIdUri;
    }

    public String getEntityTypeName() {
        return entityTypeName;
    }

    public Set<Column> getColumns() {
        return columns;
    }

    public Set<Relationship> getRelationships() {
        return relationships;
    }

    public String getRecordByIdUri() {
        return recordByIdUri;
    }

    @Override
    public int hashCode() {
        // Set hashes do not depend on order, so two instances holding the same columns received in
        // any order hash alike.
        return Objects.hash(entityTypeName, columns, relationships, recordByIdUri);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final EntityTypeMetadata other = (EntityTypeMetadata) obj;

        return Objects.equals(this.entityTypeName, other.entityTypeName)
                && Objects.equals(this.recordByIdUri, other.recordByIdUri)
                && this.columns.size() == other.columns.size() && this.columns.containsAll(other.columns)
                && other.columns.containsAll(this.columns)
                && this.relationships.size() == other.relationships.size() && this.relationships.containsAll(other.relationships)
                && other.relationships.containsAll(this.relationships);

    }

    @Override
    public String toString() {
        // The type name is labelled "name" here, although its JSON property is entityTypeName.
        return MoreObjects.toStringHelper(this)
                .add("name", entityTypeName)
                .add("recordByIdUri", recordByIdUri)
                .add("columns", columns)
                .add("relationships", relationships)
                .toString();
    }
}
