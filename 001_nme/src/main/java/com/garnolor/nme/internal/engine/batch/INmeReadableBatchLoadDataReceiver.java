package com.garnolor.nme.internal.engine.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchLoadDataReceiver;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;

import java.util.Map;

/**
 * A load receiver whose collected records can be read back per entity name and must be disposed
 * when no longer needed.
 */
public interface INmeReadableBatchLoadDataReceiver extends INmeBatchLoadDataReceiver {
    INmeRecordStorage<Map<String, Object>> getRecords(String entityName);

    void dispose() throws NmeException;
}
