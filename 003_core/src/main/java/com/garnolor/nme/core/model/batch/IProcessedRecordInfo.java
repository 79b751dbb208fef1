package com.garnolor.nme.core.model.batch;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Change summary of one processed record, ordered by id and able to carry related child records
 * per instance name.
 */
public interface IProcessedRecordInfo extends Comparable<IProcessedRecordInfo> {

  Map<String, String> getAttributes();

  Optional<String> getAttribute(String attrName);

  Long getId();

  RecordChangeType getRecordChange();

  void setRecordChangeType(RecordChangeType change);

  void addRelatedRecord(String childInstance, IProcessedRecordInfo related);

  /**
   * Provides ordering of {@link IProcessedRecordInfo} based on {@link #getId()} of the instances.
   *
   * @param o record to compare with
   */
  @Override
  default int compareTo(IProcessedRecordInfo o) {
    // Throws NullPointerException when either id is null, so records without an id cannot be
    // sorted.
    return this.getId().compareTo(o.getId());
  }

  /**
   * Returns map of related records. Key represents related entity and collection of records the actual records.
   *
   * @return map of related records
   */
  Map<String, List<IProcessedRecordInfo>> getRelatedRecords();

}
