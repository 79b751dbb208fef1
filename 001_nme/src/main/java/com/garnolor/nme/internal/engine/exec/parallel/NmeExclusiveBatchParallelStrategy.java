/*
 * Declares lock names per task so that a batch load holds its model's master data alone, while
 * RW_WS tasks may share it. Transactions use the regular NmeTransactionCoordinator. The inner
 * locker maps each task type to lock names on the task metadata and rejects any other type.
 */
package com.garnolor.nme.internal.engine.exec.parallel;

import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;

/**
 * acquire exclusive master data lock during batch load - disable all ws readers and writers
 *
 */
public class NmeExclusiveBatchParallelStrategy implements INmeParallelStrategy {
    @Override
    public INmeTransactionCoordinator createTransactionCoordinator(INmeDataModel model) {
        return new NmeTransactionCoordinator(model);
    }

    @Override
    public INmeTaskLocker createTaskLocker() {
        return new NmeExclusiveBatchTaskLocker();
    }

    private static class NmeExclusiveBatchTaskLocker implements INmeTaskLocker {

        @Override
        public void addLocks(NmeTaskMetadata tmd) {
            switch (tmd.getType()) {
                case BATCH_EXPORT:
                    tmd.addExclusiveLock(tmd.getTypeId());
                    break;
                case BATCH_LOAD:
                    // For model M this is M_MasterData, held exclusively. Under Runner's rules
                    // that conflicts with every shared RW_WS holder of the same name.
                    tmd.addExclusiveLock(tmd.getModel() + "_MasterData");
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
