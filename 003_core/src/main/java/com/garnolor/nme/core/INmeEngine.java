/*
 * Central access point of the engine. One interface hands out the task executor, the read-write
 * mode switcher, the models, persistence, batch and stream interfaces, security, drafts and the
 * data source, so callers reach every subsystem through a single engine object.
 */
package com.garnolor.nme.core;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.drafts.INmeDraftService;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistenceService;
import com.garnolor.nme.core.routines.INmeRoutines;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.stream.INmeStreamInterface;

public interface INmeEngine {

	INmeExecutor getTaskExecutor();

	INmeReadWriteModeSwitcher getReadWriteModeSwitcher();

	INmeModels getModels();

	INmeDataModel getDataModel();

	INmeRoutines.INmePurger getPurger();

	INmeServiceExecutor getServiceEngine();

	INmeStreamInterface getStreamInterface();

	INmeBatchInterface getBatchInterface();

	INmePersistenceService getPersistenceService();

	/**
	 * Unlike the getters, this adds a persistence layer to the engine and can reject it with
	 * NmeConfigException.
	 */
	void registerPersistenceLayer(INmePersistenceLayer layer) throws NmeConfigException;

	INmeSecurity getSecurity();

	IDataSource getDataSource();

	INmeDraftService getDraftService();
}
