package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Represents a delta processing performed over a single instance entity.
 */
public interface IEntityDeltaProccessor {
	/**
	 * Executes the delta processing.
	 * 
	 * @param tran transaction under which this processing is performed
	 * @param dataReceiver receiver of data being prepared for processing
	 * @param progress progress reporter of this processing
	 * @throws NmeException
	 */
	public void execute(INmeBatchTransaction tran, NmeGeneralDataReceiver dataReceiver, Map<String, CentralEntityInfo> updatedEntBag, Date startTimeStamp, INmeProgressReporter progress) throws NmeException;
	/**
	 * Instance entity whose delta this processor handles.
	 */
	public INmeInstanceEntity getEntity();
	/**
	 * Entities that must be available while this processor runs.
	 */
	public Collection<INmeInstanceEntity> getRequiredEntities();
	/**
	 * Builds the processor used for records that are handled again on restart, within the given
	 * transaction.
	 */
	public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran) throws NmeException ;
}
