/*
 * Pluggable concurrency strategy for batch transactions, named by the string constants NONE,
 * EXCLUSIVE_BATCH, SINGLE_BATCH and FULL. A strategy creates a transaction coordinator for a data
 * model and a task locker that adds locks to task metadata. The coordinator starts and finishes
 * transactions and hands out a per-entity record coordinator. That record coordinator is asked
 * about each instance, match proposal or master record being committed, and it collects read
 * locks. The coordinator also creates a conflict resolver, which uses restart record processors to
 * combine a restarted record with its stored counterpart. Conflicts are signalled with
 * NmeConflictException.
 */
package com.garnolor.nme.core.exec;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.util.functionalinterface.NmeRunnable;
import com.garnolor.nme.core.util.functionalinterface.NmeSupplier;

import java.time.Instant;

public interface INmeParallelStrategy {

    public static final String NONE = "NONE";
    public static final String EXCLUSIVE_BATCH = "EXCLUSIVE_BATCH";
    public static final String SINGLE_BATCH = "SINGLE_BATCH";
    public static final String FULL = "FULL";

    public static class NmeConflictException extends NmeException {
       private static final long serialVersionUID = -6822344243624431377L;
       
        public NmeConflictException(String message) {
            super(message);
        }
    }

    public interface INmeTransactionCoordinator {

        public interface INmeRecordCoordinator {

            boolean recordBeingCommited(INmeBatchInstanceRecord record) throws NmeException;

            boolean recordBeingCommited(INmeBatchMatchProposalRecord proposal) throws NmeException;

            boolean recordBeingCommited(INmeBatchMasterRecord master) throws NmeException;

            /**
             * Adds read lock identified by rtid
             */
            void addReadLock(long rtid);

            void applyReadLocks();
        }

        public interface INmeTransactionConflictResolver {

            void resolveConflicts(INmeProgressReporter progAdapter, INmeRestartRecordProcessorProvider restartRecovery) throws NmeException;
        }

        public interface INmeRestartRecordProcessorProvider {

            public interface INmeRestartRecordProcessor<R> {
                /**
                 * Ignores the restarted record and returns the stored one. This constant is typed
                 * for instance records only; NmeRestartRecordProcessor.restartStored gives the
                 * same behaviour for any record type.
                 */
                public static final INmeRestartRecordProcessor<INmeBatchInstanceRecord> RESTART_STORED = new INmeRestartRecordProcessor<INmeBatchInstanceRecord>() {
                    @Override
                    public INmeBatchInstanceRecord updateRecord(INmeBatchInstanceRecord restartedRecord, INmeBatchInstanceRecord storedRecord) {
                        return storedRecord;
                    };
                };
                R updateRecord(R restartedRecord, R storedRecord) throws NmeException;
            }
            INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeInstanceEntity entity) throws NmeException;

            /**
             * For master records the default keeps the stored record, so implementers only have to
             * supply the instance-record variant.
             */
            default INmeRestartRecordProcessor<INmeBatchMasterRecord> createRestartRecordProcessor(INmeBatchTransaction tran, INmeMasterEntity entity) throws NmeException {
                return NmeRestartRecordProcessor.restartStored();
            }
        }

        /**
         * The transaction is passed in as a supplier, so the coordinator decides when the starter
         * is actually invoked.
         */
        public <T extends INmeBatchTransactionBase> T startTransaction(NmeSupplier<T> starter) throws NmeException;

        public Instant finishTransaction(INmeBatchTransactionBase n, boolean run, NmeRunnable dispatcher) throws NmeException;

        public INmeRecordCoordinator getRecordCoordinator(INmeEntityBase entity, INmeBatchTransactionBase n) throws NmeException;

        public INmeTransactionConflictResolver createConflictResolver(INmeBatchTransaction tr) throws NmeException;
    }

    public interface INmeTaskLocker {
        public void addLocks(NmeTaskMetadata metadata);
    }

    public INmeTransactionCoordinator createTransactionCoordinator(INmeDataModel model);
    
    INmeTaskLocker createTaskLocker();
}
