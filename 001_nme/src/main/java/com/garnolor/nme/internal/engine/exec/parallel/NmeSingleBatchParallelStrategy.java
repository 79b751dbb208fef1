/*
 * Lets RW_WS tasks run during a batch load while keeping batch loads of one model from
 * overlapping. Both task types take a shared lock on the master data name, and a batch load adds
 * an exclusive lock on a second, batch-only name. Transactions use the regular
 * NmeTransactionCoordinator.
 */
package com.garnolor.nme.internal.engine.exec.parallel;

import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;

/**
 * Allows ws transactions during batch load, but only one batch load at a time.
 *
 */
public class NmeSingleBatchParallelStrategy implements INmeParallelStrategy {
    @Override
    public INmeTransactionCoordinator createTransactionCoordinator(INmeDataModel model) {
        return new NmeTransactionCoordinator(model);
    }

    @Override
    public INmeTaskLocker createTaskLocker() {
        return new NmeSingleBatchTaskLocker();
    }

    private static class NmeSingleBatchTaskLocker implements INmeTaskLocker {

        @Override
        public void addLocks(NmeTaskMetadata tmd) {
            switch (tmd.getType()) {
                case BATCH_EXPORT:
                    tmd.addExclusiveLock(tmd.getTypeId());
                    break;
                case BATCH_LOAD:
                    tmd.addSharedLock(tmd.getModel() + "_MasterData");
                    // For model M, a second load waits on M_MasterDataBatch, while RW_WS tasks
                    // never ask for that name and are not held back.
                    tmd.addExclusiveLock(tmd.getModel() + "_MasterDataBatch");
                    break;
                case RW_WS:
                    tmd.addSharedLock(tmd.getModel() + "_MasterData");
                    break;
                default:
                    throw new IllegalStateException("Unknown TaskType: " + tmd.getType());
            }
        }
    }

}
