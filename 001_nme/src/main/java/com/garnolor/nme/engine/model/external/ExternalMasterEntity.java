/*
 * Plain configuration bean describing an external master entity: its name, its column definitions
 * (reusing the persistent entity's column bean type) and its relationships to other entities. Both
 * arrays start empty rather than null, so the getters return an empty array until a setter
 * replaces it.
 */
package com.garnolor.nme.engine.model.external;

import com.garnolor.nme.engine.model.PersistentMasterEntity;

/**
 * External master entity.
 */
public class ExternalMasterEntity {
    private String name;
    private PersistentMasterEntity.MasterColumnBean[] columns = new PersistentMasterEntity.MasterColumnBean[0];
    private ExternalRelationshipConfig[] relationships = new ExternalRelationshipConfig[0];

    public String getName() {
        return name;
    }

    public PersistentMasterEntity.MasterColumnBean[] getColumns() {
        return columns;
    }

    public ExternalRelationshipConfig[] getRelationships() {
        return relationships;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColumns(PersistentMasterEntity.MasterColumnBean[] columns) {
        this.columns = columns;
    }

    public void setRelationships(ExternalRelationshipConfig[] relationships) {
        this.relationships = relationships;
    }
}
