/*
 * Dataset entity with an optional detail entity and a named id column; column lookups are narrowed
 * to dataset columns.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.mda.api.IMdmEntityId;

import java.util.Collection;
import java.util.Optional;

public interface INmeDatasetEntity extends INmeEntityBase {

    Optional<IMdmEntityId> getDetailEntity();

    String getIdColumn();

    @Override
    INmeDatasetColumn getColumnByName(String s);

    @Override
    Collection<INmeDatasetColumn> getColumns();

}
