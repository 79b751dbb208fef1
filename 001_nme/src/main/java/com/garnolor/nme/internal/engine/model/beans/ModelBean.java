/*
 * Roots the data model in one instance layer and any number of named master layers. The instance
 * layer holds instance entity beans and source systems, and each master layer holds master entity
 * beans and external master entities. Every array starts empty, so an unconfigured model can be
 * iterated without null checks.
 */
package com.garnolor.nme.internal.engine.model.beans;

import com.garnolor.nme.engine.model.external.ExternalMasterEntity;

/**
 * Bean s definici datoveho modelu.
 */
public class ModelBean {

	/**
	 * Final with no setter, so the same InstanceLayer object lasts for the ModelBean's lifetime
	 * and is filled through getInstanceLayer() and its setters rather than replaced.
	 */
	private final InstanceLayer instanceLayer = new InstanceLayer();

	/**
	 * Starts empty, and setMasterLayers replaces the whole array by reference.
	 */
	private MasterLayer[] masterLayers = new MasterLayer[0];

	public InstanceLayer getInstanceLayer() {
		return instanceLayer;
	}

	public MasterLayer[] getMasterLayers() {
		return masterLayers;
	}

	public void setMasterLayers(MasterLayer[] masterLayers) {
		this.masterLayers = masterLayers;
	}

	public static class MasterLayer {

		private String name;

		private AbstractMasterEntityBean[] entities = new AbstractMasterEntityBean[0];

		/**
		 * External master entities are held directly as ExternalMasterEntity objects, not as
		 * beans, and the array starts empty.
		 */
		private ExternalMasterEntity[] externalEntities = new ExternalMasterEntity[0];

		public String getName() {
			return name;
		}

		public AbstractMasterEntityBean[] getEntities() {
			return entities;
		}

		public ExternalMasterEntity[] getExternalEntities() {
			return externalEntities;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setEntities(AbstractMasterEntityBean[] entities) {
			this.entities = entities;
		}

		public void setExternalEntities(ExternalMasterEntity[] externalEntities) {
			this.externalEntities = externalEntities;
		}

	}

	public static class InstanceLayer {

		private InstanceEntityBean[] entities = new InstanceEntityBean[0];

		private SourceSystemBean[] sourceSystems = new SourceSystemBean[0];

		public InstanceEntityBean[] getEntities() {
			return entities;
		}

		public SourceSystemBean[] getSourceSystems() {
			return sourceSystems;
		}

		public void setEntities(InstanceEntityBean[] entities) {
			this.entities = entities;
		}

		public void setSourceSystems(SourceSystemBean[] sourceSystems) {
			this.sourceSystems = sourceSystems;
		}

	}

}
