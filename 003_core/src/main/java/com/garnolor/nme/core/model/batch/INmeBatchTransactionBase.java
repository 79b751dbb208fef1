/*
 * Lifecycle and identity of a batch transaction: id, read-only flag, reference timestamp and debug
 * text, id generation, plain or restart-aware commit, change application and rollback.
 * createParallelAccessor returns a private transaction with its own dispose, and
 * supportsParallelExecution tells whether parallel use is offered.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;

import java.util.Date;
import java.util.Map;

public interface INmeBatchTransactionBase {
    INmePrivateBatchTransaction createParallelAccessor() throws NmeException;
    boolean supportsParallelExecution();

    INmePersistentTransaction getTransaction();

    long getTransactionId();
    boolean isReadOnly();

    Date getReferenceTimestamp();

    String getDebugInfo();

    //Utilities
    INmeRecordStorage<Map<String, Object>> createGenericStorage(Map<String, EntityColumnType> columnTypes);

    void rollback() throws NmeException;

    long nextId() throws NmeException;

    void commit(INmeProgressReporter progressReporter) throws NmeException;
    /**
     * This commit form also takes a restart record processor provider from the parallel strategy's
     * transaction coordinator, plus the execution context.
     */
    void commit(INmeProgressReporter reporter, INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider restartDataProcessorProvider, INmeTaskExecutionContext context) throws NmeException;
    void applyChanges(INmeProgressReporter progressReporter, INmeTaskExecutionContext context) throws NmeException;

    INmeDuplicateDetector<String> createDuplicateDetector() throws NmeException;
    INmeDuplicateDetector<Long> createLongDuplicateDetector() throws NmeException;
}
