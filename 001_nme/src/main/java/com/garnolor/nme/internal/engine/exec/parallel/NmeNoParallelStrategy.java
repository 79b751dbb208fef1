/*
 * Serializes work per model: every batch load and RW_WS task locks the model's master data name
 * exclusively, so under Runner's rules such tasks of one model exclude each other. The paired
 * coordinator does no coordination of its own. It creates and finishes transactions directly,
 * accepts every record commit and ignores read locks.
 */
package com.garnolor.nme.internal.engine.exec.parallel;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.util.functionalinterface.NmeRunnable;
import com.garnolor.nme.core.util.functionalinterface.NmeSupplier;

import java.time.Instant;

/**
 * No parallelization.
 */
public class NmeNoParallelStrategy implements INmeParallelStrategy {
    @Override
    public INmeTransactionCoordinator createTransactionCoordinator(INmeDataModel model) {
        return new NmeDummyTransactionCoordinator();
    }

    @Override
    public INmeTaskLocker createTaskLocker() {
        return new NmeSerialTaskLocker();
    }

    /**
     * Returns itself as the record coordinator, so one instance without fields serves every entity
     * and transaction.
     */
    private static class NmeDummyTransactionCoordinator
            implements INmeTransactionCoordinator, INmeTransactionCoordinator.INmeRecordCoordinator {
        @Override
        public <T extends INmeBatchTransactionBase> T startTransaction(NmeSupplier<T> transactionCreator)
                throws NmeException {
            // Nothing is done around the start, and the created transaction is returned as is.
            return transactionCreator.get();
        }

        @Override
        public Instant finishTransaction(INmeBatchTransactionBase tran, boolean committed, NmeRunnable finisher)
                throws NmeException {
            // The finisher runs whether committed is true or false, and the finish instant is
            // taken after it returns. An exception from the finisher propagates and skips the
            // timestamp.
            finisher.run();
            return Instant.now();
        }

        @Override
        public INmeRecordCoordinator getRecordCoordinator(INmeEntityBase entity, INmeBatchTransactionBase tran) {
            return this;
        }

        @Override
        public boolean recordBeingCommited(INmeBatchInstanceRecord record) {
            // Every record is reported as committable, with no check against other transactions.
            return true;
        }

        @Override
        public boolean recordBeingCommited(INmeBatchMatchProposalRecord record) {
            return true;
        }

        @Override
        public boolean recordBeingCommited(INmeBatchMasterRecord record) {
            return true;
        }

        @Override
        public INmeTransactionConflictResolver createConflictResolver(INmeBatchTransaction tran) {
            // No conflict resolver exists in this mode, so callers get null.
            return null;
        }

        /**
         * Read locks are neither recorded nor applied.
         */
        @Override
        public void addReadLock(long recordId) {

        }

        @Override
        public void applyReadLocks() {

        }

    }

    private static class NmeSerialTaskLocker implements INmeTaskLocker {

        @Override
        public void addLocks(NmeTaskMetadata tmd) {
            switch (tmd.getType()) {
                case BATCH_EXPORT:
                    tmd.addExclusiveLock(tmd.getTypeId());
                    break;
                case BATCH_LOAD:
                    tmd.addExclusiveLock(tmd.getModel() + "_MasterData");
                    break;
                case RW_WS:
                    tmd.addExclusiveLock(tmd.getModel() + "_MasterData");
                    break;
                default:
                    throw new IllegalStateException("Unknown TaskType: " + tmd.getType());
            }
        }
    }

}
