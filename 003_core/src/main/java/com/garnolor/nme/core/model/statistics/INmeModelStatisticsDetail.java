/*
 * Active and inactive record counts for one statistics bucket.
 */
package com.garnolor.nme.core.model.statistics;

public interface INmeModelStatisticsDetail {
    long getActive();

    long getInactive();
}
