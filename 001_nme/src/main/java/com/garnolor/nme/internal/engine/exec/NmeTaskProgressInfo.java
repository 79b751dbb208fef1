package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.exec.INmeTaskProgressInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Read-only progress info tree restored from its serialized form.
 */
public final class NmeTaskProgressInfo implements INmeTaskProgressInfo {
  private static final ISerializer<Date> DATE_SERIALIZER = SerializerFactory.getSerializer(Date.class);
  private final List<INmeTaskProgressInfo> children = new ArrayList<>();
  private final String name;
  private final Date startTimestamp;
  private final Date finishTimestamp;
  private final String detail;
  private final long volumeMeasure;
  private final INmeTaskProgressInfo parent;

  /**
   * Reads fields in the order serialize writes them, then recursively reads each child with this
   * node as its parent, so one stream restores the whole tree depth-first.
   */
  private NmeTaskProgressInfo(InputStream is, INmeTaskProgressInfo parent) throws IOException {
    this.parent = parent;
    name = Serialize.deserializePrefixString(is);
    startTimestamp = DATE_SERIALIZER.deserialize(is);
    finishTimestamp = DATE_SERIALIZER.deserialize(is);
    detail = Serialize.deserializePrefixString(is);
    volumeMeasure = Serialize.deserializeLong(is);
    // The child count must be the field right after the volume measure, written once per node
    // before that node's children.
    int childrenCount = (int) Serialize.deserializeLong(is);
    for (int i = 0; i < childrenCount; i++) {
      INmeTaskProgressInfo kid = new NmeTaskProgressInfo(is, this);
      children.add(kid);
    }
  }

  /**
   * Deserialize progress info tree hierarchy (serialized starting from the root we are creating).
   *
   * @param is input stream with serialized data
   * @return new root node
   * @throws IOException in case of failure
   */
  public static INmeTaskProgressInfo deserialize(InputStream is) throws IOException {
    return new NmeTaskProgressInfo(is, null);
  }

  /**
   * Serialize progress info (from the root node) to given output stream.
   *
   * @param os           output stream
   * @param progressInfo progress info node to start from
   * @throws IOException in case of failure
   */
  public static void serialize(OutputStream os, INmeTaskProgressInfo progressInfo) throws IOException {
    // Writes the node itself first and then each child subtree in list order; a node with no
    // children ends with a count of zero.
    Serialize.serializePrefixString(progressInfo.getName(), os);
    DATE_SERIALIZER.serialize(progressInfo.getStartTimestamp(), os);
    DATE_SERIALIZER.serialize(progressInfo.getFinishTimestamp(), os);
    Serialize.serializePrefixString(progressInfo.getDetail(), os);
    Serialize.serializeLong(progressInfo.getVolumeMeasure(), os);
    List<INmeTaskProgressInfo> children = progressInfo.getChildren();
    Serialize.serializeLong(children.size(), os);
    for (INmeTaskProgressInfo kid : children) {
      serialize(os, kid);
    }
  }

  @Override
  public List<INmeTaskProgressInfo> getChildren() {
    // Returns a copy so callers cannot change the restored tree.
    return new ArrayList<>(children);
  }

  @Override
  public INmeTaskProgressInfo getParent() {
    return parent;
  }

  @Override
  public Date getFinishTimestamp() {
    return finishTimestamp;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Date getStartTimestamp() {
    return startTimestamp;
  }

  @Override
  public String getDetail() {
    // A missing detail is reported as an empty string, never null.
    return StringUtil.nvl(detail, "");
  }

  @Override
  public long getVolumeMeasure() {
    return volumeMeasure;
  }
}
