/*
 * Reports active and inactive record counts per master entity, and per instance entity split by
 * source system. Each query comes in two overloads: one without arguments, and one that reads the
 * counts inside a given persistent transaction.
 */
package com.garnolor.nme.core.model.statistics;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;

import java.util.Map;

public interface INmeModelStatistics {
    Map<INmeMasterEntity, INmeModelStatisticsDetail> getMasterStatistics() throws NmeException;

    Map<INmeMasterEntity, INmeModelStatisticsDetail> getMasterStatistics(INmePersistentTransaction transaction) throws NmeException;

    Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> getInstanceStatistics() throws NmeException;

    Map<INmeInstanceEntity, INmeModelStatisticsInstanceEntity> getInstanceStatistics(INmePersistentTransaction transaction) throws NmeException;

    /**
     * Per instance entity, holds the overall active and inactive totals plus a map from source
     * system to that system's own active and inactive counts.
     */
    interface INmeModelStatisticsInstanceEntity {
        long getActiveTotal();

        long getInactiveTotal();

        Map<INmeSourceSystem, INmeModelStatisticsDetail> getDetails();
    }
}
