/*
 * Turns record events into signed changes of active and inactive counts. doChange maps insert,
 * update and delete onto the matching method of NmeModelStatisticsChange and rejects any other
 * event type. Inserting an active record and then updating it to inactive leaves active 0 and
 * inactive +1.
 */
package com.garnolor.nme.internal.engine.model.statistics;

import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;

public abstract class NmeModelStatisticsSessionBase {

	protected final INmeBatchTransactionBase transaction;
	
	public NmeModelStatisticsSessionBase(INmeBatchTransactionBase transaction) {
		this.transaction = transaction;
	}
	
	public void doChange(NmeModelStatisticsChange change, NmeEventType eventType, boolean wasActive, boolean isActive) {
		if (eventType == NmeEventType.INSERT) {
			change.insert(isActive);
		}
		else if (eventType == NmeEventType.UPDATE) {
			change.update(wasActive, isActive);
		}
		else if (eventType == NmeEventType.DELETE) {
			change.delete(wasActive);
		}
		else {
			throw new IllegalArgumentException("Unknown event type " + eventType);
		}
	}

	public static class NmeModelStatisticsChange implements INmeModelStatisticsDetail {
		private long active = 0;
		private long inactive = 0;
		
		public void insert(boolean isActive) {
			if (isActive) {
				++active;
			}
			else {
				++inactive;
			}
		}
		
		public void update(boolean wasActive, boolean isActive) {
			// An update that keeps the active flag moves nothing; a flip moves one count from one
			// counter to the other.
			if (wasActive == isActive) {
				return;
			}
			
			if (isActive) {
				++active;
				--inactive; 
			}
			else {
				--active;
				++inactive;
			}
		}
		
		/**
		 * Counters can go below zero, e.g. a session that only deletes two active records has
		 * active -2, which the read side adds to earlier rows.
		 */
		public void delete(boolean wasActive) {
			if (wasActive) {
				--active;
			}
			else {
				--inactive;
			}
		}

		@Override
		public long getActive() {
			return active;
		}

		@Override
		public long getInactive() {
			return inactive;
		}

		
	}
}
