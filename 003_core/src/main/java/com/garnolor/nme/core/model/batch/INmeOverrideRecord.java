package com.garnolor.nme.core.model.batch;

import java.util.Map;

/**
 * Override record for storing data produced by override reprocessing.
 */
public interface INmeOverrideRecord {
    /**
     * Provides read-only storage of values to user.
     *
     * @return data map
     */
    public Map<String, Object> getDataMap();
}
