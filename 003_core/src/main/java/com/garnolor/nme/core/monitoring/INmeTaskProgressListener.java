package com.garnolor.nme.core.monitoring;

import com.garnolor.nme.core.exec.INmeTaskProgressInfo;

/**
 * Task progress listener for subtask progress.
 */
public interface INmeTaskProgressListener {

    /**
     * Called when subtask started.
     *
     * @param progressInfo progress info
     */
    void subtaskStarted(INmeTaskProgressInfo progressInfo);

    /**
     * Called when subtask finished.
     *
     * @param progressInfo progress info
     */
    void subtaskFinished(INmeTaskProgressInfo progressInfo);
}
