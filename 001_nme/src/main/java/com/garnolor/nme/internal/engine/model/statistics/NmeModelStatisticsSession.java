/*
 * Collects per-key count changes from the record events of one batch transaction and passes them
 * to the owning statistics object. onChange routes master and instance events into two maps of
 * change counters. prepareCommit has the owner write those maps as delta rows in the batch's
 * transaction, and commit tells the owner to count the commit towards its next compaction. The
 * owner reads the maps through getInstanceDelta and getMasterDelta.
 */
package com.garnolor.nme.internal.engine.model.statistics;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.events.INmeMatchProposalRecordEvent;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.model.statistics.NmeSystemEntityPair;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class NmeModelStatisticsSession extends NmeModelStatisticsSessionBase implements INmeEventHandlerConfig.INmeEventHandlerSession {

	private final NmeModelStatistics owner;

	/**
	 * Keys pair source system and instance entity, so the same entity from two systems is counted
	 * separately.
	 */
	private final Map<NmeSystemEntityPair, NmeModelStatisticsChange> statsInstance = new HashMap<NmeSystemEntityPair, NmeModelStatisticsChange>();
	private final Map<INmeMasterEntity, NmeModelStatisticsChange> statsMaster = new HashMap<INmeMasterEntity, NmeModelStatisticsChange>();
	
	public NmeModelStatisticsSession(NmeModelStatistics owner, INmeBatchTransactionBase transaction) {
		super(transaction);
		this.owner = owner;
	}

	public Map<NmeSystemEntityPair, NmeModelStatisticsChange> getInstanceDelta() {
		return statsInstance;
	}
	
	public Map<INmeMasterEntity, NmeModelStatisticsChange> getMasterDelta() {
		return statsMaster;
	}

	@Override
	public void prepareCommit() throws NmeException {
		// Must run before the batch transaction commits, since the delta rows are written inside
		// it.
		owner.updateFromSession(transaction, this);
	}

	@Override
	public void commit(Instant commitTimestamp) {
		// Only counts the commit; the rows were already written in prepareCommit.
		owner.transactionCommitted();
	}

	@Override
	public void rollback() {
		
	}

	@Override
	public void onChange(INmeRecordEventBase event) {
		if (event instanceof INmeMasterRecordEvent) {
			final INmeMasterRecordEvent masterEvent = (INmeMasterRecordEvent) event;
			addMaster(masterEvent.getEntity(), masterEvent.getEventType(), masterEvent.wasActive(), masterEvent.isActive());
		}
		else if (event instanceof INmeInstanceRecordEvent) {
			final INmeInstanceRecordEvent instanceEvent = (INmeInstanceRecordEvent) event;
			addInstance(instanceEvent.getEntity(), instanceEvent.getSourceSystem(), instanceEvent.getEventType(), instanceEvent.wasActive(), instanceEvent.isActive());
		}
		else if (event instanceof INmeMatchProposalRecordEvent) {
			// match proposal events do not affect the statistics
		}
		else {
			// Any event kind other than master, instance or match proposal fails fast rather than
			// being silently dropped.
			throw new IllegalArgumentException("Unknown event type " + event.getClass());
		}
	}
	
	private void addInstance(INmeInstanceEntity type, INmeSourceSystem system, NmeEventType eventType, boolean wasActive, boolean isActive) {
		// The first event for a key creates a zero change; later events for the same key add to
		// that object.
		final NmeSystemEntityPair key = new NmeSystemEntityPair(system, type);
		NmeModelStatisticsChange change = statsInstance.get(key);
		if (change == null) {
			change = new NmeModelStatisticsChange();
			statsInstance.put(key, change);
		}
		doChange(change, eventType, wasActive, isActive);
	}
	
	private void addMaster(INmeMasterEntity type, NmeEventType eventType, boolean wasActive, boolean isActive) {
		NmeModelStatisticsChange change = statsMaster.get(type);
		if (change == null) {
			change = new NmeModelStatisticsChange();
			statsMaster.put(type, change);
		}
		doChange(change, eventType, wasActive, isActive);
	}
}
