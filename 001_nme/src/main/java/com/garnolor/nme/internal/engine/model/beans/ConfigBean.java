/*
 * Carries the top-level configuration: persistence layer factories, plugin factories, paths to
 * several further definition files, a draft custom field flag and a model tree. The tree nests
 * ConfigBean, ConfigModelElementBean, ConfigModelsBean and ConfigModelBean in that order, so the
 * consolidation model settings are reached through getModel().getModels().getConsolidation().
 * Every link in that chain is null until it is set. File settings are kept only as strings, and
 * nothing here opens or checks them.
 */
package com.garnolor.nme.internal.engine.model.beans;

import com.garnolor.nme.core.persistence.INmePersistenceLayerFactory;
import com.garnolor.nme.core.plugin.INmePluginFactory;

/**
 * Bean s definici konfigurace.
 */
public class ConfigBean {

	/**
	 * Has no initializer, so unlike plugins this array is null until setPersistenceLayers is
	 * called.
	 */
	private INmePersistenceLayerFactory[] persistenceLayers;

	private ConfigModelElementBean model;

	private String serviceDefinitionFile;

	private String batchLayerDefinitionFile;

	private String streamDefinitionFile;

	private String taskExecutorConfigFile;

	private String securityConfigFile;

	/**
	 * Starts as an empty array, so a configuration without plugins yields zero length rather than
	 * null; the setter stores whatever it gets, including null.
	 */
	private INmePluginFactory[] plugins = new INmePluginFactory[0];

	/**
	 * The explicit false is the same as Java's default, so the flag is off unless configured.
	 */
	private boolean draftCustomField = false;

	public INmePersistenceLayerFactory[] getPersistenceLayers() {
		return persistenceLayers;
	}

	public ConfigModelElementBean getModel() {
		return model;
	}

	public String getServiceDefinitionFile() {
		return serviceDefinitionFile;
	}

	public String getBatchLayerDefinitionFile() {
		return batchLayerDefinitionFile;
	}

	public String getStreamDefinitionFile() {
		return streamDefinitionFile;
	}

	public String getTaskExecutorConfigFile() {
		return taskExecutorConfigFile;
	}

	public String getSecurityConfigFile() {
		return securityConfigFile;
	}

	public INmePluginFactory[] getPlugins() {
		return plugins;
	}

	public boolean isDraftCustomField() {
		return draftCustomField;
	}

	/**
	 * Stores the caller's array by reference, so later changes to that array show through
	 * getPersistenceLayers.
	 */
	public void setPersistenceLayers(INmePersistenceLayerFactory[] persistenceLayers) {
		this.persistenceLayers = persistenceLayers;
	}

	public void setModel(ConfigModelElementBean model) {
		this.model = model;
	}

	public void setServiceDefinitionFile(String serviceDefinitionFile) {
		this.serviceDefinitionFile = serviceDefinitionFile;
	}

	public void setBatchLayerDefinitionFile(String batchLayerDefinitionFile) {
		this.batchLayerDefinitionFile = batchLayerDefinitionFile;
	}

	public void setStreamDefinitionFile(String streamDefinitionFile) {
		this.streamDefinitionFile = streamDefinitionFile;
	}

	public void setTaskExecutorConfigFile(String taskExecutorConfigFile) {
		this.taskExecutorConfigFile = taskExecutorConfigFile;
	}

	public void setSecurityConfigFile(String securityConfigFile) {
		this.securityConfigFile = securityConfigFile;
	}

	public void setPlugins(INmePluginFactory[] plugins) {
		this.plugins = plugins;
	}

	public void setDraftCustomField(boolean draftCustomField) {
		this.draftCustomField = draftCustomField;
	}

	/**
	 * Only wraps a ConfigModelsBean as one level of the model tree; models is null until set.
	 */
	public static class ConfigModelElementBean {

		private ConfigModelsBean models;

		public ConfigModelsBean getModels() {
			return models;
		}

		public void setModels(ConfigModelsBean models) {
			this.models = models;
		}

	}

	public static class ConfigModelsBean {

		/**
		 * Only a consolidation model is held at this level, and it is null until set.
		 */
		private ConfigModelBean consolidation;

		public ConfigModelBean getConsolidation() {
			return consolidation;
		}

		public void setConsolidation(ConfigModelBean consolidation) {
			this.consolidation = consolidation;
		}

	}

	public static class ConfigModelBean {

		/**
		 * Persistence layer factory for this one model, held apart from the top-level
		 * persistenceLayers array.
		 */
		private INmePersistenceLayerFactory persistenceLayer;

		private String configFile;

		private String datasets;

		private String customActions;

		private String executionPlanConfigFile;

		private String eventHandlersConfigFile;

		public INmePersistenceLayerFactory getPersistenceLayer() {
			return persistenceLayer;
		}

		public String getConfigFile() {
			return configFile;
		}

		public String getDatasets() {
			return datasets;
		}

		public String getCustomActions() {
			return customActions;
		}

		public String getExecutionPlanConfigFile() {
			return executionPlanConfigFile;
		}

		public String getEventHandlersConfigFile() {
			return eventHandlersConfigFile;
		}

		public void setPersistenceLayer(INmePersistenceLayerFactory persistenceLayer) {
			this.persistenceLayer = persistenceLayer;
		}

		public void setConfigFile(String configFile) {
			this.configFile = configFile;
		}

		public void setDatasets(String datasets) {
			this.datasets = datasets;
		}

		public void setCustomActions(String customActions) {
			this.customActions = customActions;
		}

		public void setExecutionPlanConfigFile(String executionPlanConfigFile) {
			this.executionPlanConfigFile = executionPlanConfigFile;
		}

		public void setEventHandlersConfigFile(String eventHandlersConfigFile) {
			this.eventHandlersConfigFile = eventHandlersConfigFile;
		}

	}

}
