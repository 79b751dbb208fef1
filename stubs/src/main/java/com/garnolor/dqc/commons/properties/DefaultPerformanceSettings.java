// Stand-in for the host's DefaultPerformanceSettings: memory bounds of the disk-backed structures, from the runtime
// property "dqc.performance.sortMemoryRecords" (records kept in memory before sorting spills to disk, default 100000).
package com.garnolor.dqc.commons.properties;

import com.garnolor.dqc.commons.runtime.RuntimeProperties;

/**
 * Performance settings of the server.
 */
public class DefaultPerformanceSettings {

    public static final DefaultPerformanceSettings INSTANCE = new DefaultPerformanceSettings();

    /**
     * Number of records sorting keeps in memory before it writes a sorted run to a temporary file.
     */
    public int getSortMemoryRecords() {
        return Math.max(1, RuntimeProperties.getIntProperty("dqc.performance.sortMemoryRecords", 100000));
    }
}
