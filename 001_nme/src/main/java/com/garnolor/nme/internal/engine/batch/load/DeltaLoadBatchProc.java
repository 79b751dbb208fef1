/*
 * Runs a delta load over several entities. The constructor builds one processor per descriptor,
 * keyed by entity and kept in descriptor order. At run time each entity that received records
 * becomes a task, and the processor supplies that task's dependences. All tasks share one map of
 * CentralEntityInfo by entity name: central processors put entries into it and dependent
 * processors read them. Every entry is disposed once the tasks end, whether they succeed or fail.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.DeltaLoadBatchOperation;
import com.garnolor.nme.engine.batch.load.CentralEntity;
import com.garnolor.nme.engine.batch.load.IDeltaProcessingDescriptor;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delta load batch procedure implementation
 *
 */
public class DeltaLoadBatchProc extends StandardBatchProcBase {

	/**
	 * Insertion order keeps tasks in descriptor order. Keying by entity lets restart processing
	 * find the processor for an entity.
	 */
	private final Map<INmeInstanceEntity, IEntityDeltaProccessor> processors = new LinkedHashMap<>();
	
	/**
	 * Create the batch operation
	 * @param bean Operation bean
	 * @param model Model the operation works with
	 * @param ctx Config context for error reporting
	 * @throws NmeException On initialization failure
	 */
	public DeltaLoadBatchProc(DeltaLoadBatchOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
		super(bean, model, bean.getSourceSystem(), ctx);
		
		// The same map goes to every descriptor's createProcessor call, so an entry one descriptor
		// adds is visible to the descriptors after it.
		Map<String, CentralEntity> centralEntities = new HashMap<>();
		Set<String> knownEntities = new HashSet<>();
		INmeInstanceModel instanceLayer = model.getInstanceLayer();
		
		for (IDeltaProcessingDescriptor desc : bean.getDescriptors()) {
			// Names are checked before createProcessor runs, so a repeated name fails even if its
			// processor would build.
			NmeConfigUtil.assertTrue(!knownEntities.contains(desc.getName()), "Duplicate entity definition in delta load: " + desc.getName(), ctx);
			knownEntities.add(desc.getName());
			try {
				// Only NmeConfigException is wrapped with the entity and operation names; any
				// other NmeException passes through unchanged.
				IEntityDeltaProccessor deltaProcessor = desc.createProcessor(instanceLayer, ctx, sourceSystem, centralEntities, ignoredCols, deletionStrategy);
				// If two descriptors produce the same entity, the later processor replaces the
				// earlier one.
				processors.put(deltaProcessor.getEntity(), deltaProcessor);
			} catch (NmeConfigException ex) {
				throw new NmeConfigException(ctx, MessageFormat.format("Invalid config for entity ''{0}'' in batch delta load ''{1}''.", desc.getName(), name), ex);
			}
		}
	}

	@Override
	public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) throws NmeException {
		IEntityDeltaProccessor processor = processors.get(entity);
		// Entities without a delta processor fall back to RESTART_STORED.
		if (processor == null) {
			return INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor.RESTART_STORED;
		}
		return processor.createRestartRecordProcessor(tran);
	}

	@Override
	protected void processResult(Map<String, String> parameters, NmeGeneralDataReceiver rec, INmeBatchTransaction transaction, INmeProgressReporter progressReporter) throws NmeException {
		progressReporter.taskStarted();
		// The synchronized wrapper makes each put and get made by the tasks atomic.
		final Map<String, CentralEntityInfo> lookups = Collections.synchronizedMap(new HashMap<>());
		
		try {
			List<IDeltaTask> tasks = new ArrayList<>();
			for (IEntityDeltaProccessor proc : processors.values()) {
				// An entity with no incoming records gets no task at all.
				if (rec.getRecords(proc.getEntity().getName()).getSize() == 0) {
					continue;
				}
				tasks.add(new AbstractDeltaReceiverTask(proc.getEntity(), progressReporter, rec, parameters) {
					@Override
					public void runTask(INmeBatchTransaction tran, Map<String, String> parameters) throws NmeException {
						// Every task gets the same lookups map and the source timestamp taken from
						// the parameters.
						proc.execute(tran, rec, lookups, getSourceTimestamp(parameters), progress);
					}
					
					@Override
					public Collection<INmeInstanceEntity> getDependences() {
						// The processor's required entities are reported as the task's
						// dependences.
						return proc.getRequiredEntities();
					}
				});
			}
			runDeltaTasks(transaction, tasks, progressReporter);
		} finally {
			// Runs even when a task throws, so each registered CentralEntityInfo releases its
			// storage.
			for (CentralEntityInfo h : lookups.values()) {
				DisposableHolder.safeDispose(h);
			}
		}
		progressReporter.taskFinished();
	}
}
