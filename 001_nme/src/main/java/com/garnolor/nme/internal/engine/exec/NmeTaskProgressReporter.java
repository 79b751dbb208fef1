/*
 * Tracks the progress of one task as a tree of named nodes, each with start and finish times, a
 * detail text and a volume figure. createSubtask adds a child that shares this node's listener,
 * and taskStarted and taskFinished each stamp a time once and then notify that listener. A tree
 * can also be rebuilt from any INmeTaskProgressInfo, as when a stored task is loaded; such a copy
 * has no listener. The child list and timestamps are read and changed under the node's monitor,
 * while detail and volume are accessed without it.
 */
package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;
import com.garnolor.nme.core.monitoring.INmeTaskProgressListener;
import com.garnolor.nme.core.params.NmeRuntimeParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Progress reporter that handles tree of subtasks for a single task and notifies an optional listener.
 */
public class NmeTaskProgressReporter implements INmeTaskProgressInfo, INmeProgressReporter {
  /**
   * Read once when the class loads; it decides whether createSubtaskDebug records real subtasks.
   */
  private static final boolean DEBUG_ENABLED = NmeRuntimeParameters.EXECUTOR_DEBUG_ENABLED;

  private List<INmeTaskProgressInfo> children = new ArrayList<>();
  private String name = "main";
  private Date startTimestamp;
  private Date endTimestamp;
  private String detail;
  /**
   * Stays -1 until setVolumeMeasure is called.
   */
  private long volumeMeasure = -1;
  private final INmeTaskProgressInfo parent;

  private INmeTaskProgressListener listener;

  /**
   * Create top-level reporter.
   *
   * @param listener optional listener for events
   */
  public NmeTaskProgressReporter(INmeTaskProgressListener listener) {
    // this is the top-level reporter
    this.parent = null;
    this.listener = listener;
  }

  private NmeTaskProgressReporter(String name, INmeTaskProgressInfo parent, INmeTaskProgressListener listener) {
    this.name = name;
    this.listener = listener;
    this.parent = parent;
  }

  /**
   * Copies the given node and, recursively, all its children, each copy pointing to this node as
   * parent; the listener stays null, so events on a restored tree notify nothing.
   */
  public NmeTaskProgressReporter(INmeTaskProgressInfo info, INmeTaskProgressInfo parent) {
    this.parent = parent;
    name = info.getName();
    startTimestamp = info.getStartTimestamp();
    endTimestamp = info.getFinishTimestamp();
    detail = info.getDetail();
    volumeMeasure = info.getVolumeMeasure();
    for (INmeTaskProgressInfo kid : info.getChildren()) {
      children.add(new NmeTaskProgressReporter(kid, this));
    }
  }

  @Override
  public synchronized List<INmeTaskProgressInfo> getChildren() {
    return new ArrayList<INmeTaskProgressInfo>(children);
  }

  @Override
  public INmeTaskProgressInfo getParent() {
    return parent;
  }

  @Override
  public synchronized Date getFinishTimestamp() {
    return endTimestamp;
  }

  @Override
  public synchronized String getName() {
    return name;
  }

  @Override
  public synchronized Date getStartTimestamp() {
    return startTimestamp;
  }

  @Override
  public synchronized INmeProgressReporter createSubtask(String name) {
    NmeTaskProgressReporter kid = new NmeTaskProgressReporter(name, this, listener);
    children.add(kid);
    return kid;
  }

  @Override
  public INmeProgressReporter createSubtaskDebug(String name) {
    // With debugging off, the shared DUMMY is returned and nothing is added to the tree, so such
    // subtasks do not appear in getChildren or in anything built from it.
    if (DEBUG_ENABLED) {
      NmeTaskProgressReporter kid = new NmeTaskProgressReporter(name, this, listener);
      children.add(kid);
      return kid;
    } else {
      return INmeProgressReporter.DUMMY;
    }
  }

  @Override
  public void taskFinished() {
    synchronized (this) {
      // Only the first call stamps the time; later calls return before notifying, so the listener
      // sees at most one finish event per node.
      if (endTimestamp != null) {
        return;
      }
      endTimestamp = new Date();
    }
    // The listener is called after the monitor is released.
    if (listener != null) {
      listener.subtaskFinished(this);
    }
  }

  @Override
  public void taskStarted() {
    synchronized (this) {
      // Only the first call stamps the start time; later calls return before notifying, so the
      // listener sees at most one start event per node.
      if (startTimestamp != null) {
        return;
      }
      startTimestamp = new Date();
    }
    if (listener != null) {
      listener.subtaskStarted(this);
    }
  }

  @Override
  public String getDetail() {
    return StringUtil.nvl(detail, "");
  }

  @Override
  public void setDetail(String detailInfo) {
    detail = detailInfo;
  }

  @Override
  public long getVolumeMeasure() {
    return volumeMeasure;
  }

  @Override
  public void setVolumeMeasure(long value) {
    volumeMeasure = value;
  }
}
