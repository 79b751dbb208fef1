/*
 * Plain configuration bean for one relationship of an external master entity. It holds the
 * relationship name, the parent entity referred to by name, the name used for the reverse
 * direction, and the data provider that supplies the related data. No validation happens here, and
 * every field stays null until it is set.
 */
package com.garnolor.nme.engine.model.external;

import com.garnolor.nme.core.external.INmeExternalDataProvider;

/**
 * Configuration of external relationship between master entities.
 */
public class ExternalRelationshipConfig {
    private String name;
    private String parentEntity;
    private String reverseName;
    private INmeExternalDataProvider dataProvider;

    public String getName() {
        return name;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public String getReverseName() {
        return reverseName;
    }

    public INmeExternalDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    public void setReverseName(String reverseName) {
        this.reverseName = reverseName;
    }

    public void setDataProvider(INmeExternalDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }
}
