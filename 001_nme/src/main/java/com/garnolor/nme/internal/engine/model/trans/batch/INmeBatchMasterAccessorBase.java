/*
 * Combines the generic publishable accessor, fixed to persistent master records, with the public
 * batch master accessor, and narrows getEntity to a master entity.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;

public interface INmeBatchMasterAccessorBase extends INmeBatchPublishableAccessor<NmeBatchPersistentMasterRecord>, INmeBatchMasterAccessor  {

	@Override
	INmeMasterEntity getEntity();

}
