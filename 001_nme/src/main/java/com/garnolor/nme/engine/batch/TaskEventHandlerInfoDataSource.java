/*
 * Exports finished event handler tasks as two data sources, "tasks" and "subtasks", each preceded
 * by a configured prefix. Provider reads all finished tasks from the model's event handler
 * monitoring and wraps them in either TaskIterable or SubtaskIterable. TaskIterable gives one row
 * per task, timed from its last publish attempt, and SubtaskIterable flattens that attempt's
 * progress tree into one row per node at any depth. Both wrappers pass dispose through to the task
 * iterable, so callers must dispose what getDataSourceFor returns. Durations are timestamp
 * differences in milliseconds.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.dqc.commons.util.FastStringBuffer;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.INmeEventHandlerMonitor.INmeEventHandlerTask;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring.NmeEventHandlerTaskPublishAttempt;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event handler data to be exported (i.e. as 'tasks')
 *
 */
public class TaskEventHandlerInfoDataSource implements INmeBatchExportDataProviderConfig {


    /**
     * Prefix for both data source names; the empty default makes them plain "tasks" and
     * "subtasks".
     */
    private String prefix = "";

    @Override
    public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx) {
        return new Provider(model, prefix);
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Resolves requested names to row iterables by stripping the prefix and matching the remainder
     * case-insensitively.
     */
    private static class Provider implements INmeBatchExportDataProvider {

        private final INmeDataModel model;
        private final String prefix;

        public Provider(INmeDataModel model, String prefix) {
            this.model = model;
            this.prefix = prefix;
        }

        @Override
        public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters,
                Collection<String> columnNames, INmeBatchTransaction trans) throws NmeException {
            // Names without the prefix get null, meaning no data source here.
            if (!name.startsWith(prefix)) {
                return null;
            }
            // Tasks are read before the name is checked, so each branch below must either hand the
            // iterable to a wrapper that disposes it or dispose it directly.
            INmeDisposableIterable<INmeEventHandlerTask> tasks
                    = model.getEventHandlerMonitoring().readAllFinishedTasks();
            name = name.substring(prefix.length());
            // Case is ignored, so with prefix "eh_" the name "eh_TASKS" selects the task rows.
            if (DS_TASKS.equalsIgnoreCase(name)) {
                return new TaskIterable(tasks);
            } else if (DS_SUBTASKS.equalsIgnoreCase(name)) {
                return new SubtaskIterable(tasks);
            }
            // Any other name under the prefix is not served, so the task iterable read above is
            // disposed here.
            tasks.dispose();
            return null;
        }

        @Override
        public Set<String> getDefinedDataSourceNames() {
            Set<String> ret = new HashSet<String>();
            // Names are listed in lowercase with the prefix, forms that getDataSourceFor accepts.
            ret.add(prefix + DS_TASKS);
            ret.add(prefix + DS_SUBTASKS);
            return ret;
        }

    }

    /**
     * One row per finished task; it owns the task iterable and releases it in dispose.
     */
    private static class TaskIterable implements INmeDisposableIterable<Map<String, Object>> {

        private final INmeDisposableIterable<INmeEventHandlerTask> tasks;

        public TaskIterable(INmeDisposableIterable<INmeEventHandlerTask> tasks) {
            this.tasks = tasks;
        }

        @Override
        public Iterator<Map<String, Object>> iterator() {
            // Each call wraps a fresh iterator taken from the task iterable.
            return new TaskIterator(tasks.iterator());
        }

        @Override
        public void dispose() throws NmeException {
            tasks.dispose();
        }

        private static class TaskIterator implements Iterator<Map<String, Object>> {

            private final Iterator<INmeEventHandlerTask> iterator;

            public TaskIterator(Iterator<INmeEventHandlerTask> iterator) {
                this.iterator = iterator;
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Map<String, Object> next() {
                INmeEventHandlerTask ehTask = iterator.next();
                Map<String, Object> data = new HashMap<String, Object>();

                data.put("id", ehTask.getId());
                data.put("task_id", ehTask.getTaskId());
                data.put("name", ehTask.getEventHandlerName());

                // Start and finish come from the last publish attempt; a task with no attempt gets
                // null timestamps and a null duration.
                NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(ehTask);

                Date started = attempt == null ? null : attempt.getProgress().getStartTimestamp();
                Date finished = attempt == null ? null : attempt.getProgress().getFinishTimestamp();

                data.put("started", started);
                data.put("finished", finished);
                // Duration in milliseconds, e.g. started at 10000 and finished at 12500 epoch ms
                // gives 2500; null when either timestamp is missing.
                if (finished != null && started != null) {
                    data.put("duration", finished.getTime() - started.getTime());
                } else {
                    data.put("duration", null);
                }

                return data;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot remove from this");
            }
        }
    }

    /**
     * One row per node in the progress tree of each task's last publish attempt, with all tasks'
     * rows concatenated.
     */
    private static class SubtaskIterable implements INmeDisposableIterable<Map<String, Object>> {

        private final INmeDisposableIterable<INmeEventHandlerTask> tasks;

        public SubtaskIterable(INmeDisposableIterable<INmeEventHandlerTask> tasks) {
            this.tasks = tasks;
        }

        @Override
        public Iterator<Map<String, Object>> iterator() {
            return new SubtaskIterator(tasks.iterator());
        }

        @Override
        public void dispose() throws NmeException {
            tasks.dispose();
        }

        /**
         * Walks tasks lazily: subtasks holds the flattened tree of the current task, and
         * currentSubtask indexes the next row to return.
         */
        private static class SubtaskIterator implements Iterator<Map<String, Object>> {

            private final Iterator<INmeEventHandlerTask> iterator;
            /**
             * Task whose subtasks are being returned; its id fills task_id in each row.
             */
            private INmeEventHandlerTask currentTaskHandle = null;
            private int currentSubtask = 0;
            /**
             * Starts empty with index 0, so the first hasNext or next call loads the first task.
             */
            private List<CompleteInfo> subtasks = new ArrayList<CompleteInfo>();

            public SubtaskIterator(Iterator<INmeEventHandlerTask> iterator) {
                this.iterator = iterator;
            }

            @Override
            public boolean hasNext() {
                // Tasks without any subtasks are skipped here, so true always means a row follows.
                while (currentSubtask >= subtasks.size() && iterator.hasNext()) {
                    currentTaskHandle = iterator.next();
                    subtasks = getAllDescendants(currentTaskHandle);
                    currentSubtask = 0;
                }
                return currentSubtask < subtasks.size();
            }

            @Override
            public Map<String, Object> next() {
                // Uses the same loading loop as hasNext, so next also works without a prior
                // hasNext call.
                while (currentSubtask >= subtasks.size()) {
                    if (iterator.hasNext()) {
                        currentTaskHandle = iterator.next();
                        subtasks = getAllDescendants(currentTaskHandle);
                        currentSubtask = 0;
                    } else {
                        // With no task left, an empty map is returned here; after hasNext has
                        // returned true this branch is not reached.
                        return Collections.emptyMap();
                    }
                }
                // Post-increment returns the current node and moves the cursor on for the next
                // call.
                CompleteInfo completeInfo = subtasks.get(currentSubtask++);
                INmeTaskProgressInfo info = completeInfo.getInfo();

                Map<String, Object> data = new HashMap<String, Object>();
                // Holds the parent task's getId, the value exported as id in the tasks rows, not
                // its getTaskId.
                data.put("task_id", currentTaskHandle.getId());
                data.put("name", info.getName());
                data.put("started", info.getStartTimestamp());
                data.put("finished", info.getFinishTimestamp());

                if (info.getFinishTimestamp() != null && info.getStartTimestamp() != null) {
                    data.put("duration", info.getFinishTimestamp().getTime() - info.getStartTimestamp().getTime());
                } else {
                    data.put("duration", null);
                }

                data.put("detail", info.getDetail());
                data.put("volume", info.getVolumeMeasure());
                // Ancestor names from the first-level subtask down, joined with the separator;
                // empty for first-level subtasks.
                data.put("parents", completeInfo.getParentNames());

                return data;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot remove from this");
            }

            /**
             * Returns all subtasks (at all levels)
             */
            private List<CompleteInfo> getAllDescendants(INmeEventHandlerTask ehTask) {

                // Each child of the attempt's root progress node starts a depth-first walk with no
                // ancestors, and the root node itself is not emitted.
                List<CompleteInfo> descendants = new ArrayList<CompleteInfo>();
                NmeEventHandlerTaskPublishAttempt attempt = NmeEventHandlerTaskPublishAttempt.getLast(ehTask);

                // A task with no publish attempt yields an empty list, which the iterators treat
                // as having no rows.
                if (attempt != null) {
                    for (INmeTaskProgressInfo info : attempt.getProgress().getChildren()) {
                        appendDescendants(descendants, info, new ArrayList<INmeTaskProgressInfo>());
                    }
                }

                return descendants;
            }

            /**
             * Pre-order traversal adds each node before its children. For a tree where A has
             * children B and C and B has child D, this yields A, B, D, C with parent paths "",
             * "A", "A;B", "A".
             */
            private void appendDescendants(List<CompleteInfo> descendants, INmeTaskProgressInfo parent, List<INmeTaskProgressInfo> parentList) {
                descendants.add(new CompleteInfo(parent, parentList));
                // Copies the list before adding parent, so parent enters only its children's
                // paths. Appending to parentList itself would also put it in the paths of parent's
                // later siblings.
                List<INmeTaskProgressInfo> localParentList = new ArrayList<INmeTaskProgressInfo>(parentList);
                localParentList.add(parent);
                for (INmeTaskProgressInfo info : parent.getChildren()) {
                    appendDescendants(descendants, info, localParentList);
                }
            }
        }

        /**
         * Pairs a progress node with an array of its ancestors, outermost first.
         */
        private static class CompleteInfo {

            private final INmeTaskProgressInfo info;
            private final INmeTaskProgressInfo[] parents;

            public CompleteInfo(INmeTaskProgressInfo info, List<INmeTaskProgressInfo> parents) {
                this.info = info;
                // The list is copied into an array at construction, so later changes to the passed
                // list do not alter this path.
                this.parents = parents.toArray(new INmeTaskProgressInfo[parents.size()]);
            }

            public INmeTaskProgressInfo getInfo() {
                return info;
            }

            public String getParentNames() {
                if (parents == null) {
                    return null;
                } else if (parents.length == 0) {
                    return "";
                }
                // Names are joined with the separator, e.g. ancestors A then B give "A;B".
                FastStringBuffer sb = new FastStringBuffer(parents[0].getName());
                for (int i = 1; i < parents.length; i++) {
                    sb.append(SUBTASK_PARENT_SEPARATOR).append(parents[i].getName());
                }
                return sb.toString();
            }
        }
    }

    /**
     * Separator between ancestor names in the parents column.
     */
    private static final String SUBTASK_PARENT_SEPARATOR = ";";

    /**
     * Base data source names, matched case-insensitively and listed with the prefix.
     */
    private static final String DS_TASKS = "tasks";
    private static final String DS_SUBTASKS = "subtasks";
}
