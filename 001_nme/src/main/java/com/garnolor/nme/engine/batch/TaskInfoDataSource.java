/*
 * Exposes the finished tasks of the engine's task executor as two batch-export data sources: one
 * row per task, and one row per progress-info node of each task. createBatchInterface gets the
 * executor from the config context and passes it, with the configured prefix, to Provider.
 * Provider matches a requested name against the prefix plus "tasks" or "subtasks" and wraps the
 * executor's finished-task iterable in TaskIterable or SubtaskIterable. Each iterable's dispose
 * releases that task iterable. Its iterator turns each handle into a map from column name to
 * value, and SubtaskIterator flattens each task's progress tree depth-first.
 */
package com.garnolor.nme.engine.batch;

import com.garnolor.dqc.commons.util.FastStringBuffer;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeTaskHandle;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;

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

public class TaskInfoDataSource implements INmeBatchExportDataProviderConfig {

	/**
	 * Joins ancestor names in the "parents" column: a node under root "load" and child "read" gets
	 * "load;read".
	 */
	private static final String SUBTASK_PARENT_SEPARATOR = ";";

	/**
	 * These suffixes, appended to the prefix, form the data source names; with prefix "sys_" they
	 * are "sys_tasks" and "sys_subtasks".
	 */
	private static final String DS_TASKS = "tasks";
	private static final String DS_SUBTASKS = "subtasks";
	
	/**
	 * The value is copied into each Provider when it is created, so a later setPrefix call does
	 * not change providers that already exist.
	 */
	private String prefix = "";
	
	
	/**
	 * Fails with a config error when the engine has no task executor, before any provider is
	 * built.
	 */
	@Override
	public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model,
			INmeConfigContext ctx) throws NmeException {
		INmeEngine nmeEngine = ctx.getComponentService(INmeEngine.class);
		INmeExecutor executor = nmeEngine.getTaskExecutor();
		NmeConfigUtil.assertNotNull(executor, "Executor is not registered for task info export.", ctx);
		
		return new Provider(model, executor, prefix);
	}
	

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	
	/**
	 * Keeps only the executor and the prefix; the model argument is not stored.
	 */
	private static class Provider implements INmeBatchExportDataProvider {

		private final INmeExecutor executor;
		
		private final String prefix;
		
		
		public Provider(final INmeDataModel model, final INmeExecutor executor, final String prefix) {
			this.executor = executor;
			this.prefix = prefix;
		}
		

		@Override
		public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames,
				INmeBatchTransaction trans) throws NmeException {
			// Names outside this prefix return null, so the request is left to other providers.
			if (!name.startsWith(prefix)) return null;
		
			// Finished tasks are read before the name is checked; an unknown name disposes them
			// before the exception is thrown.
			INmeDisposableIterable<INmeTaskHandle> tasks = executor.readAllFinishedTasks();
			
			// Compares only the bare suffix, ignoring case: "sys_Tasks" becomes "Tasks", which
			// matches "tasks".
			name = name.substring(prefix.length());
			
			if (DS_TASKS.equalsIgnoreCase(name)) {
				return new TaskIterable(tasks);
			} else if (DS_SUBTASKS.equalsIgnoreCase(name)) {
				return new SubtaskIterable(tasks);
			}
			// No iterable took ownership of the tasks, so they are released here; the error
			// message reports the name with the prefix stripped.
			tasks.dispose();
			throw new NmeExecutionException("DataProvider {0} does not support dataSource {1}",
					new Object[]{TaskInfoDataSource.class.getSimpleName(), name});
		}

		@Override
		public Set<String> getDefinedDataSourceNames() {
			// Returns the same names that getDataSourceFor accepts, apart from case.
			Set<String> ret = new HashSet<>();
			ret.add(prefix + DS_TASKS);
			ret.add(prefix + DS_SUBTASKS);
			return ret;
		}
	}
	
	
	/**
	 * Iterable for tasks results. Produces maps containing key = column name, value = value.
	 */
	private static class TaskIterable implements INmeDisposableIterable<Map<String, Object>> {
		
		private final INmeDisposableIterable<INmeTaskHandle> tasks;
		
		
		public TaskIterable(final INmeDisposableIterable<INmeTaskHandle> tasks) {
			this.tasks = tasks;
		}


		/**
		 * Each call wraps a new iterator from the same task iterable, so repeated iteration
		 * depends on what the executor's iterable allows.
		 */
		@Override
		public Iterator<Map<String, Object>> iterator() {
			return new TaskIterator(tasks.iterator());
		}


		@Override
		public void dispose() throws NmeException {
			tasks.dispose();
		}


		private static class TaskIterator implements Iterator<Map<String, Object>> {

			private final Iterator<INmeTaskHandle> iterator;
			
			
			public TaskIterator(final Iterator<INmeTaskHandle> iterator) {
				this.iterator = iterator;
			}

			public boolean hasNext() {
				return iterator.hasNext();
			}

			/**
			 * "result" holds the result code as a string. "duration" is in milliseconds: a start
			 * at 1000 and a finish at 4500 give 3500. It is null when either timestamp is missing.
			 */
			public Map<String, Object> next() {
				INmeTaskHandle handle = iterator.next();
				Map<String, Object> data = new HashMap<>();
				data.put("id", handle.getId());
				data.put("type_id", handle.getTypeId());
				data.put("name", handle.getName());
				data.put("result", handle.getResult().getResultCode().toString());
				data.put("enqueued", handle.getEnqueueTimestamp());
				Date started = handle.getStartTimestamp();
				Date finished = handle.getFinishTimestamp();
				data.put("started", started);
				data.put("finished", finished);
				if (finished != null && started != null) {
					data.put("duration", finished.getTime() - started.getTime());
				} else {
					data.put("duration", null);
				}
				return data;
			}

			/**
			 * Rows are built on the fly from task handles, so there is nothing to remove.
			 */
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove from this");
			}
			
		}
		
	}

	
	private static class SubtaskIterable implements INmeDisposableIterable<Map<String, Object>> {
		
		private final INmeDisposableIterable<INmeTaskHandle> tasks;
		
		
		public SubtaskIterable(final INmeDisposableIterable<INmeTaskHandle> tasks) {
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
		 * Buffers the flattened progress rows of one task at a time; currentSubtask indexes into
		 * that buffer, and currentTaskHandle is the task that produced it.
		 */
		private static class SubtaskIterator implements Iterator<Map<String, Object>> {

			private final Iterator<INmeTaskHandle> iterator;
			private INmeTaskHandle currentTaskHandle = null;
			private int currentSubtask = 0;
			/**
			 * Starts empty, so the first hasNext or next call loads the first task.
			 */
			private List<CompleteInfo> subtasks = new ArrayList<>();
			
			
			public SubtaskIterator(final Iterator<INmeTaskHandle> iterator) {
				this.iterator = iterator;
			}

			
			public boolean hasNext() {
				// Skips tasks without progress info, so it is true only when a row remains.
				while (currentSubtask >= subtasks.size() && iterator.hasNext()) {
					currentTaskHandle = iterator.next();
					subtasks = getAllDescendants(currentTaskHandle);
					currentSubtask = 0;
				}
				return currentSubtask < subtasks.size();
			}

			
			public Map<String, Object> next() {
				// Works like hasNext: tasks whose progress tree is empty are skipped until a task
				// yields rows.
				while (currentSubtask >= subtasks.size()) {
					if (iterator.hasNext()) {
						currentTaskHandle = iterator.next();
						subtasks = getAllDescendants(currentTaskHandle);
						currentSubtask = 0;
					} else {
						return Collections.emptyMap();
					}
				}
				// The post-increment returns the current row and moves to the next one in a single
				// step.
				CompleteInfo completeInfo = subtasks.get(currentSubtask++);
				INmeTaskProgressInfo info = completeInfo.getInfo();
				Map<String, Object> data = new HashMap<>();
				// task_id comes from the task whose tree filled the buffer, so every row links
				// back to its task.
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
				data.put("parents", completeInfo.getParentNames());
				return data;
			}
			
			/**
			 * Flattens the tree in pre-order, each node followed by its descendants. For example,
			 * top node "load" with children "read" and "parse" yields load (parents ""), read
			 * ("load"), parse ("load").
			 */
			private List<CompleteInfo> getAllDescendants(final INmeTaskHandle handle) {
				List<CompleteInfo> descendants = new ArrayList<>();
				for (INmeTaskProgressInfo info : handle.getProgressInfo()) {
					appendDescendants(descendants, info, new ArrayList<>());
				}
				return descendants;
			}
			
			/**
			 * The node is added before its children. The ancestor list is copied before the node
			 * is added, so siblings share the same path without seeing each other's entries.
			 */
			private void appendDescendants(List<CompleteInfo> descendants, final INmeTaskProgressInfo parent, final List<INmeTaskProgressInfo> parentList) {
				descendants.add(new CompleteInfo(parent, parentList));
				List<INmeTaskProgressInfo> localParentList = new ArrayList<>(parentList);
				localParentList.add(parent);
				for (INmeTaskProgressInfo info : parent.getChildren()) {
					appendDescendants(descendants, info, localParentList);
				}
			}

			
			public void remove() {
				throw new UnsupportedOperationException("Cannot remove from this");
			}
			
		}
		
		
		
		/**
		 * Pairs a progress node with its ancestors, root first. The list is copied into an array
		 * at construction, so later changes to the caller's list do not affect it.
		 */
		private static class CompleteInfo {
			
			private final INmeTaskProgressInfo info;
			
			private final INmeTaskProgressInfo[] parents;
			
			
			public CompleteInfo(final INmeTaskProgressInfo info, final List<INmeTaskProgressInfo> parents) {
				this.info = info;
				this.parents = parents.toArray(new INmeTaskProgressInfo[parents.size()]);
			}


			public INmeTaskProgressInfo getInfo() {
				return info;
			}


			public String getParentNames() {
				if (parents == null) return null;
				// A top-level node has no ancestors and yields an empty string.
				if (parents.length == 0) return "";
				
				FastStringBuffer sb = new FastStringBuffer(parents[0].getName());
				for (int i = 1; i < parents.length; i++) {
					sb.append(SUBTASK_PARENT_SEPARATOR).append(parents[i].getName());
				}
				return sb.toString();
			}			
		}
	}
}
