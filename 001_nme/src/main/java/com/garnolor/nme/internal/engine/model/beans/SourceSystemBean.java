/*
 * Describes a source system by name, with an array of OriginId mappings that each pair a name with
 * an entity name given as a string. The array starts empty, so a system with no mappings gives
 * zero length rather than null.
 */
package com.garnolor.nme.internal.engine.model.beans;

/**
 * Bean s definici zdrojoveho systemu.
 */
public class SourceSystemBean {

	private String name;

	private OriginId[] instanceMappings = new OriginId[0];

	public String getName() {
		return name;
	}

	public OriginId[] getInstanceMappings() {
		return instanceMappings;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setInstanceMappings(OriginId[] instanceMappings) {
		this.instanceMappings = instanceMappings;
	}

	public static class OriginId {

		private String name;

		private String entity;

		public String getName() {
			return name;
		}

		public String getEntity() {
			return entity;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setEntity(String entity) {
			this.entity = entity;
		}

	}

}
