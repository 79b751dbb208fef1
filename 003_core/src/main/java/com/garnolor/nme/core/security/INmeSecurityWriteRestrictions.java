/*
 * Decides for each batch instance record whether it may be written.
 */
package com.garnolor.nme.core.security;

import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;

public interface INmeSecurityWriteRestrictions {

  /**
   * Both constants ignore the record: NO_ACCESS refuses every one and FULL_ACCESS accepts every
   * one.
   */
  INmeSecurityWriteRestrictions NO_ACCESS = new INmeSecurityWriteRestrictions() {
    @Override
    public boolean canWriteRecord(INmeBatchInstanceRecord record) {
      return false;
    }
  };

  INmeSecurityWriteRestrictions FULL_ACCESS = new INmeSecurityWriteRestrictions() {
    @Override
    public boolean canWriteRecord(INmeBatchInstanceRecord record) {
      return true;
    }
  };

  boolean canWriteRecord(INmeBatchInstanceRecord record);
}
