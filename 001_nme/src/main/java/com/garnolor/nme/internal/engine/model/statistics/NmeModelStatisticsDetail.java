/*
 * Mutable pair of active and inactive counters; update and updateFromDelta add their arguments to
 * the running values, so summing delta rows of +3 and -1 active yields 2.
 */
package com.garnolor.nme.internal.engine.model.statistics;

import com.garnolor.nme.core.model.statistics.INmeModelStatisticsDetail;

class NmeModelStatisticsDetail implements INmeModelStatisticsDetail {
	private long active = 0;
	private long inactive = 0;
	
	public void update(long active, long inactive) {
		this.active += active;
		this.inactive += inactive;
	}

	public void updateFromDelta(NmeModelStatisticsSessionBase.NmeModelStatisticsChange change) {
		this.active += change.getActive();
		this.inactive += change.getInactive();
	}
	
	@Override
	public String toString() {
		return "active=" + active + ";inactive=" + inactive;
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
