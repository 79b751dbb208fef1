package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.NmeException;

import java.util.Map;

/**
 * Class for saving data intended for loading.
 * 
 */
public interface INmeBatchLoadDataReceiver {

    /**
     * Receives one record for the named entity; the values are keyed by column name.
     */
    void addRecord(String entityName, Map<String, Object> values) throws NmeException;
}
