/*
 * Immutable column description holding a name, a type and a size.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.model.EntityColumnType;

public class NmePersistentColumnImpl implements INmePersistentColumn {

	private final String name;
	private final EntityColumnType type;
	private final int size;

	/**
	 * When no size is given the column stores -1, so getSize returns -1.
	 */
	public NmePersistentColumnImpl(String name, EntityColumnType type) {
		this(name, type, -1);
	}

	public NmePersistentColumnImpl(String name, EntityColumnType type, int size) {
		super();
		this.name = name;
		this.type = type;
		this.size = size;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public EntityColumnType getType() {
		return type;
	}
}
