/*
 * Dataset layer: lists its entities and looks one up by name.
 */
package com.garnolor.nme.core.model;

import java.util.Collection;

public interface INmeDatasetModel {
    Collection<INmeDatasetEntity> getEntities();

    INmeDatasetEntity getEntity(String entityName);
}
