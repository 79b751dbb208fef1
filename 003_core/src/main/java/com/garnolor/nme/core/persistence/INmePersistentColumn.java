/*
 * Describes a persistent column by its name, entity column type and integer size.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.model.EntityColumnType;

public interface INmePersistentColumn {

	String getName();

	EntityColumnType getType();

	int getSize();
}
