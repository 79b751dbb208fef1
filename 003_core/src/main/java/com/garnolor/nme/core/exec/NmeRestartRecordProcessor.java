/*
 * Generic factory for a restart record processor that always keeps the stored record.
 */
package com.garnolor.nme.core.exec;

public class NmeRestartRecordProcessor {
	public static <T> INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<T> restartStored() {
		return (restartedRecord, storedRecord) -> storedRecord;
	}
}
