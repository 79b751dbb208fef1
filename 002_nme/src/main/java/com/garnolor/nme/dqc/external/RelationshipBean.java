/*
 * One node of the relationship tree that NmePlanInputHelper walks. It names a relationship of the
 * enclosing entity, the columns to send from the related records, and further relationships
 * reached from them.
 */
package com.garnolor.nme.dqc.external;

/**
 * Info about target entity for {@link ExternalDataProviderConfig}
 */
public class RelationshipBean {

    private String relName;
    /**
     * Empty defaults make this node add no columns and end the recursion.
     */
    private ColumnBean[] columns = new ColumnBean[0];
    private RelationshipBean[] relationships = new RelationshipBean[0];

    public RelationshipBean() {
    }

    public String getRelName() {
        return relName;
    }

    public void setRelName(String relName) {
        this.relName = relName;
    }

    public ColumnBean[] getColumns() {
        return columns;
    }

    public void setColumns(ColumnBean[] columns) {
        this.columns = columns;
    }

    public RelationshipBean[] getRelationships() {
        return relationships;
    }

    public void setRelationships(RelationshipBean[] relationships) {
        this.relationships = relationships;
    }
}
