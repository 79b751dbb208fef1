package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.internal.engine.services.handlers.rw.ProcessRecordInfoHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Common part of services.
 *
 */
public abstract class NmeServiceBase implements INmeService {

    protected final String name;
    protected final String group;
    protected final boolean isDataService;
    protected final INmeExecutor executor;

    public NmeServiceBase(String name, String group, boolean isDataService, INmeExecutor executor) {
        this.name = name;
        this.group = group;
        this.isDataService = isDataService;
        this.executor = executor;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public boolean isDataService() {
        return isDataService;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Invoke the task & process its outcome also while throwing appropriate exception if failed.
     *
     * @param nmd task metadata
     * @param run task runnable
     * @param okCallback task successful callback
     * @throws NmeException task execution exception
     */
    protected void invokeSync(NmeTaskMetadata nmd, INmeTaskRunnable run, Runnable okCallback) throws NmeException {
        // Runs the task on the executor and blocks until it has a result; okCallback runs only
        // when the result code is OK, so nothing is written to the response after a failure or
        // abort.
        NmeTaskResult res = executor.invokeSync(nmd, run);

        switch (res.getResultCode()) {
        case OK:
            // and finally output the result
            okCallback.run();
            break;
        case FAILURE:
            final Throwable t = res.getException();
            // Client errors are rethrown unchanged so the caller keeps the client-error type; any
            // other failure is wrapped with the service name.
            if (t instanceof NmeClientErrorException) {
                throw (NmeClientErrorException) t;
            } else {
                throw new NmeException("Execution of " + name + " service failed: "
                        + ExceptionUtil.getExceptionMessage(t), t);
            }
        case ABORTED:
            throw new NmeExecutionException("Service execution was aborted: "
                    + ExceptionUtil.getExceptionMessage(res.getException()), new Object[]{res.getException()});
        // Result codes other than OK, FAILURE and ABORTED return normally without running
        // okCallback.
        default:
            break;
        }
    }

    /**
     * Stores records info to the execution context so it can be later used by services called from async tasks.
     *
     * @param ctx task execution context for storing data
     * @param recInfoList processed records info
     * @throws NmeExecutionException NME execution exception
     */
    protected void storeAsyncResult(INmeTaskExecutionContext ctx, final Map<Long, IProcessedRecordInfo> recInfoList)
            throws NmeExecutionException {
        // Layout is the record count followed by one serialized entry per record, so a reader can
        // read the count first and then that many entries. An empty map stores only a zero count.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Serialize.serializeInt(recInfoList.size(), baos);
            for (final IProcessedRecordInfo info : recInfoList.values()) {
                ProcessRecordInfoHelper.serialize(baos, info.getId(), info.getRecordChange(),
                        info.getRelatedRecords(), info.getAttributes());
            }
        } catch (final IOException e) {
            // The IOException is not attached as a cause, so only the service name appears in the
            // error.
            throw new NmeExecutionException("Cannot store async result of " + name, new Object[0]);
        }
        // Data is stored only after every record has been serialized, so a failure never leaves
        // partial bytes in the context.
        ctx.storeData(baos.toByteArray());
    }
}
