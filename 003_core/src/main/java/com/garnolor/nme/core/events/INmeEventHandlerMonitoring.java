/*
 * Tracks event handlers at run time. It hands out per-handler task memory and health sensors,
 * keeps registered monitors that can be looked up by name, and reads finished tasks back. Each
 * monitor lists its tasks, and each task records its state, result code and publish attempts.
 * NmeEventHandlerState describes a handler's activity, including two transitional states.
 */
package com.garnolor.nme.core.events;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskResultCode;
import com.garnolor.nme.core.monitoring.health.INmeHealth;

import java.util.List;

public interface INmeEventHandlerMonitoring {
    /**
     * Gives each named handler its own memory, which hands out task ids and stores finished tasks.
     */
    INmeEventHandlerTaskMemory createTaskMemory(String eventHandlerName);

    INmeHealth.INmeHealthSensor createHealthSensor(String eventHandlerName);

    void addEventHandlerMonitor(INmeEventHandlerMonitor monitor, INmeConfigContext configContext) throws NmeConfigException;

    List<INmeEventHandlerMonitor> getMonitors();

    INmeEventHandlerMonitor getMonitorByName(String name);

    List<INmeEventHandlerMonitor.INmeEventHandlerTask> getFinishedTasks() throws NmeException;

    /**
     * Returns an INmeDisposableIterable instead of the List returned by getFinishedTasks.
     */
    INmeDisposableIterable<INmeEventHandlerMonitor.INmeEventHandlerTask> readAllFinishedTasks() throws NmeException;

    INmeEventHandlerMonitor.INmeEventHandlerTask getFinishedTask(long taskId) throws NmeException;

    /**
     * Returns a list, so several task entries may share one task id; a task exposes both getId and
     * getTaskId.
     */
    List<INmeEventHandlerMonitor.INmeEventHandlerTask> getTasksByTaskId(long taskId) throws NmeException;


    interface INmeEventHandlerTaskMemory {
        long getNextTaskId() throws NmeException;

        void storeFinishedTask(INmeEventHandlerMonitor.INmeEventHandlerTask task) throws NmeException;
    }

    interface INmeEventHandlerMonitor {

        String getName();

        List<INmeEventHandlerMonitor.INmeEventHandlerTask> getTasks();

        INmeEventHandlerMonitor.INmeEventHandlerTask getTaskById(long taskId);

        /**
         * Active and enabled are separate flags: activate and deactivate change one, and setEnable
         * changes the other.
         */
        boolean isActive();

        void activate();

        void deactivate();

        void setEnable(boolean enabled);

        boolean isEnabled();

        void removeTask(long taskId) throws NmeException;

        interface INmeEventHandlerTask {
            long getId();

            long getTaskId();

            String getEventHandlerName();

            NmeEventHandlerTaskState getState();

            NmeTaskResultCode getResult();

            List<NmeEventHandlerTaskPublishAttempt> getPublishAttempts();
        }
    }

    /**
     * One publish attempt of a task. Its result can be replaced later, but its progress info is
     * fixed at construction.
     */
    class NmeEventHandlerTaskPublishAttempt {
        private NmeTaskResult result;
        private final INmeTaskProgressInfo progress;

        public NmeEventHandlerTaskPublishAttempt(NmeTaskResult result, INmeTaskProgressInfo progress) {
            this.result = result;
            this.progress = progress;
        }

        public NmeTaskResult getResult() {
            return result;
        }

        public void setResult(NmeTaskResult result) {
            this.result = result;
        }

        public INmeTaskProgressInfo getProgress() {
            return progress;
        }

        /**
         * Returns null when the task has no attempts, otherwise the last element; with three
         * attempts it returns index 2. The task's attempt list must not be null.
         */
        public static NmeEventHandlerTaskPublishAttempt getLast(INmeEventHandlerMonitor.INmeEventHandlerTask task) {
            List<NmeEventHandlerTaskPublishAttempt> attempts = task.getPublishAttempts();
            if (attempts.isEmpty()) {
                return null;
            }
            return attempts.get(attempts.size() - 1);
        }
    }

    public enum NmeEventHandlerState {
        ACTIVE,
        INACTIVE,
        SWITCHING_TO_ACTIVE,
        SWITCHING_TO_INACTIVE;

        /**
         * True only for the two SWITCHING_ constants, not for ACTIVE or INACTIVE.
         */
        public boolean isSwitching() {
            return this == SWITCHING_TO_INACTIVE || this == SWITCHING_TO_ACTIVE;
        }
    }
}
