package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.model.INmeSourceSystem;

import java.util.Collection;

/**
 * This interface represents operations used to batch loads.
 */
public interface INmeBatchLoadOperation extends INmeBatchOperation {

	/**
	 * This method return list of affected source system by this operation.
	 * @return list of affected source system by this operation.
	 */
	public Collection<INmeSourceSystem> getAffectedSourceSystems();

}
