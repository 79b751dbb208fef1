package com.garnolor.nme.core.monitoring;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.exec.INmeTaskHandle;

/**
 * Task listener.
 */
public interface INmeTaskListener {

    /**
     * Initializes listener.
     * 
     * @param configContext
     *            - config context
     * @param logger
     *            - logger
     * 
     * @throws NmeConfigException
     *             - exception
     */
    void init(INmeConfigContext configContext, ILogger logger) throws NmeConfigException;

    /**
     * Called if task is enqueued.
     * 
     * @param taskHandle
     *            - handle
     */
    void taskEnqueued(INmeTaskHandle taskHandle);

    /**
     * Called if task started.
     * 
     * @param taskHandle
     *            - handle
     */
    void taskStarted(INmeTaskHandle taskHandle);

    /**
     * Called if task finished successfully.
     * 
     * @param taskHandle
     *            - handle
     */
    void taskSucceeded(INmeTaskHandle taskHandle);

    /**
     * Called if task finished by error.
     * 
     * @param taskHandle
     *            - handle
     */
    void taskFailed(INmeTaskHandle taskHandle);

    /**
     * Called if task finished by abortion.
     * 
     * @param taskHandle
     *            - handle
     */
    void taskAborted(INmeTaskHandle taskHandle);

}
