package com.garnolor.nme.core.exec;

import java.util.Date;
import java.util.List;

/**
 * Node of a task progress tree; getChildren and getParent link the nodes.
 */
public interface INmeTaskProgressInfo {

    /**
     * Gets name of this task
     */
    String getName();

    /**
     * Gets additional information about task process
     */
    String getDetail();

    /**
     * Gets start of this subtask
     */
    Date getStartTimestamp();

    /**
     * Gets finish of this subtask
     */
    Date getFinishTimestamp();

    /**
     * Gets additional information about volumes
     */
    long getVolumeMeasure();

    /**
     * Gets list of children of the given task
     */
    List<INmeTaskProgressInfo> getChildren();

    /**
     * Gets parent of this progress item
     */
    INmeTaskProgressInfo getParent();

}
