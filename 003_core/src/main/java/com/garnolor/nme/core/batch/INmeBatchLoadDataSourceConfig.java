package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;

/**
 * Configurator for data loader.
 * 
 */
public interface INmeBatchLoadDataSourceConfig {

	/**
	 * The validator lets the configuration check that the entities it references exist in the
	 * model.
	 */
	INmeBatchLoadDataSource createBatchInterface(IModelValidator validator, INmeConfigContext ctx) throws NmeException;

	/**
	 * Validator of the configuration based on containing entities.
	 * 
	 */
	public interface IModelValidator {

		/**
		 * Returns whether the model defines an entity with the given name.
		 */
		public boolean containsEntity(String entityName);
	}
}
