/*
 * Holds the settings shared by column beans as mutable properties with plain getters and setters,
 * and subclasses such as InstanceColumnBean add their own fields. Nothing is validated here, so
 * name, type and valueSource stay null and size stays 0 until set.
 */
package com.garnolor.nme.internal.engine.model.beans;

import com.garnolor.nme.core.model.EntityColumnType;

/**
 * Abstraktni bean pro konfiguraci sloupce.
 */
public abstract class AbstractColumnBean {

	private String name;

	private EntityColumnType type;

	private int size;

	private ValueSourceBean valueSource;

	/**
	 * Starts true, so a column is overridable unless configuration sets false.
	 */
	private boolean overridable = true;

	public String getName() {
		return name;
	}

	public EntityColumnType getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public ValueSourceBean getValueSource() {
		return valueSource;
	}

	public boolean isOverridable() {
		return overridable;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(EntityColumnType type) {
		this.type = type;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setValueSource(ValueSourceBean valueSource) {
		this.valueSource = valueSource;
	}

	public void setOverridable(boolean overridable) {
		this.overridable = overridable;
	}

}
