package com.garnolor.nme.core.exec;

/**
 * Interface used by task runnables for reporting running state (ie. subtasks, progress)
 * 
 */
public interface INmeProgressReporter {

    /**
     * No-op reporter; its subtasks are the same instance, so it can be passed anywhere a reporter
     * is required.
     */
    public static final INmeProgressReporter DUMMY = new INmeProgressReporter() {
        
        @Override
        public void taskStarted() { }

        @Override
        public void taskFinished() { }

        @Override
        public String getName() {
            // Returns the simple name of the anonymous class, which is empty.
            return getClass().getSimpleName();
        }

        @Override
        public void setDetail(String detailInfo) { }

        @Override
        public INmeProgressReporter createSubtask(String name) {
            return DUMMY;
        }
        
        @Override
        public INmeProgressReporter createSubtaskDebug(String name) {
            return DUMMY;
        }

        @Override
        public void setVolumeMeasure(long value) { }

    };

    /**
     * Marks start time of this task
     */
    void taskStarted();

    /**
     * Marks finish time of this task
     */
    void taskFinished();

    /**
     * Gets name of this task
     */
    String getName(); 
    
    
    /**
     * Sets additional information about the task
     * @param detailInfo
     */
    void setDetail(String detailInfo);

    /**
     * Creates child progress item for current item
     * @param name Name of child
     * @return Created subitem
     */
    INmeProgressReporter createSubtask(String name);

    /**
     * Creates child progress item for deep debug only
     * @param name Name of child
     * @return Created subitem
     */
    INmeProgressReporter createSubtaskDebug(String name);

    /**
     * Additional data can be associated with task - such as number of exported
     * instances etc.
     * 
     * @param value Value
     */
    void setVolumeMeasure(long value);
    
}
