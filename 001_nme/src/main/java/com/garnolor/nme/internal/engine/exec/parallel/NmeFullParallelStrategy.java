/*
 * Lets every task type run side by side. Batch loads and RW_WS tasks take only a shared lock on
 * the model's master data name, and batch exports lock their own type ID exclusively. Transactions
 * go through the regular NmeTransactionCoordinator.
 */
package com.garnolor.nme.internal.engine.exec.parallel;

import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;

public class NmeFullParallelStrategy implements INmeParallelStrategy {
    @Override
    public INmeTransactionCoordinator createTransactionCoordinator(INmeDataModel model) {
        return new NmeTransactionCoordinator(model);
    }

    @Override
    public INmeTaskLocker createTaskLocker() {
        return new NmeParallelTaskLocker();
    }

    private static class NmeParallelTaskLocker implements INmeTaskLocker {

        @Override
        public void addLocks(NmeTaskMetadata tmd) {
            switch (tmd.getType()) {
                case BATCH_EXPORT:
                    // Two exports with the same type ID exclude each other, while exports with
                    // different IDs do not.
                    tmd.addExclusiveLock(tmd.getTypeId());
                    break;
                case BATCH_LOAD:
                    tmd.addSharedLock(tmd.getModel() + "_MasterData");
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
