/*
 * Holds a column type together with a value as one immutable pair; both fields are public and
 * final, and either may be null.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.model.EntityColumnType;

public class DbParameter {

	public final EntityColumnType type;
	public final Object value;

	public DbParameter(EntityColumnType type, Object value) {
		this.type = type;
		this.value = value;
	}
}
