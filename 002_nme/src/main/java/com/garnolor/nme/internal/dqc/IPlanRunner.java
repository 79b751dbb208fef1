/*
 * Declares a runner for a data plan. It takes input records, runs, returns output records and
 * exposes its input, output and other steps by id or by class. It extends IDisposableHandler and
 * declares dispose and reset alongside its two run variants.
 */
package com.garnolor.nme.internal.dqc;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;

import java.util.Map;

public interface IPlanRunner extends IDisposableHandler {

    void addInputRecord(StepDataRecord sdr) throws NmeException;

    StepDataRecord readOutputRecord() throws NmeException;

    IRecordCacheOutputStep getOutput(String id);

    IRecordCacheInputStep getInput(String id);

    void run() throws NmeException;

    void run(Map<String, Object> dataSourcesProperties, INmeTaskExecutionContext ctx) throws NmeException;

    <T> Map<String, T> getSteps(Class<T> clazz);

    void reset() throws NmeException;

    void dispose();

    boolean isSimple();

}
