/*
 * Identifies an entity by name, master layer and entity type.
 */
package com.garnolor.nme.core.mda.api;

import com.garnolor.nme.shared.MdmEntityType;

public interface IMdmEntityId {
    String getName();

    String getMasterLayer();

    MdmEntityType getType();
}
