/*
 * Owns the engine's single consolidation data model. It creates event handler monitoring on the
 * main engine persistence, builds the model with that persistence as default, and registers
 * whichever persistence the model actually uses with the persistence set. init and stop are
 * forwarded to the model.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.internal.engine.NmePersistenceSet;
import com.garnolor.nme.internal.engine.event.NmeEventHandlerMonitoring;
import com.garnolor.nme.internal.engine.model.beans.ConfigBean;

public class NmeModels implements INmeModels {

	private final NmeModelImpl dataModel;
	private final INmeEventHandlerMonitoring eventHandlerMonitoring;

	public NmeModels(ConfigBean.ConfigModelsBean bean, NmePersistenceSet persistenceSet, INmeSecurity security, INmeParallelStrategy parallelStrategy, INmeConfigContext configCtx) throws NmeException {
		INmePersistenceLayer mainPersistence = persistenceSet.getMainEnginePersistence();
		this.eventHandlerMonitoring = new NmeEventHandlerMonitoring(mainPersistence, configCtx);

		// A missing consolidation bean is a configuration error; the monitoring object has already
		// been created by then.
		if (bean.getConsolidation() == null) {
			throw new NmeConfigException(configCtx, "There is no model (consolidation) defined");
		}
		dataModel = new NmeModelImpl(bean.getConsolidation(), mainPersistence, parallelStrategy, security, eventHandlerMonitoring, configCtx);
		// Registers the model's own persistence when it declared one, otherwise the main one
		// again.
		persistenceSet.registerPersistence(dataModel.getUsedPersistenceLayer(), configCtx);
	}

	@Override
	public INmeDataModel getDataModel() {
		return dataModel;
	}

	public void init() throws NmeException {
		if (dataModel != null) {
			dataModel.init();
		}
	}

	public void stop() {
		if (dataModel != null) {
			dataModel.stop();
		}
	}

}
