/*
 * Source side of a batch load: execute reads input according to the parameters and hands records
 * to the receiver.
 */
package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;

import java.util.Map;

/**
 * Loader of data for load.
 * 
 */
public interface INmeBatchLoadDataSource {

    void execute(Map<String, String> parameters, INmeBatchLoadDataReceiver savers, INmeProgressReporter progressReporter) throws NmeException;
}
