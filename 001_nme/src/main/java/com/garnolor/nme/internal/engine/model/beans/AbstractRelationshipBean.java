/*
 * Holds the name, reverse name, parent entity and key columns shared by relationship beans as
 * plain string properties, which MasterRelationshipBean and InstanceRelationshipBean extend with a
 * type. Every field starts null and nothing is validated here.
 */
package com.garnolor.nme.internal.engine.model.beans;

/**
 * Abstraktni bean s definici relace.
 */
public abstract class AbstractRelationshipBean {

	private String name;

	private String reverseName;

	/**
	 * Holds the parent entity as a name string rather than an object reference, so resolving it
	 * falls to whatever reads this bean.
	 */
	private String parentEntity;

	private String parentColumn;

	private String foreignKeyColumn;

	public String getName() {
		return name;
	}

	public String getReverseName() {
		return reverseName;
	}

	public String getParentEntity() {
		return parentEntity;
	}

	public String getParentColumn() {
		return parentColumn;
	}

	public String getForeignKeyColumn() {
		return foreignKeyColumn;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReverseName(String reverseName) {
		this.reverseName = reverseName;
	}

	public void setParentEntity(String parentEntity) {
		this.parentEntity = parentEntity;
	}

	public void setParentColumn(String parentColumn) {
		this.parentColumn = parentColumn;
	}

	public void setForeignKeyColumn(String foreignKeyColumn) {
		this.foreignKeyColumn = foreignKeyColumn;
	}

}
