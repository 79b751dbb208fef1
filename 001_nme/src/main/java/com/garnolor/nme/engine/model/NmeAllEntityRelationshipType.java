/*
 * Package-private base that serves both the instance and the master handler interfaces. Each
 * generic method first requires parent and child to be of exactly the same runtime class. It then
 * casts both to the parent's record interface and calls the matching overload, which subclasses
 * implement. Any other record kind raises NmeException.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.INmeMasterRelationshipType;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

/**
 * Relationship type for both instance and master entities; generic checks are delegated to the overload for the actual record type.
 */
abstract class NmeAllEntityRelationshipType implements INmeInstanceRelationshipType, INmeMasterRelationshipType {

  public boolean satisfiesRelationship(INmeRecordBase parent, INmeRecordBase child) throws NmeException {
    ensureSameClass(parent, child);
    // The same-class check ahead makes the child cast safe once the parent matches.
    if (parent instanceof INmeInstanceRecord) {
      return satisfiesRelationship((INmeInstanceRecord) parent, (INmeInstanceRecord) child);
    }
    else if (parent instanceof INmeMasterRecord) {
      return satisfiesRelationship((INmeMasterRecord) parent, (INmeMasterRecord) child);
    }
    throw new NmeException("Unsupported record entity.");
  }

  public boolean satisfiesRelationship(INmeBatchRecordBase parent, INmeBatchRecordBase child) throws NmeException {
    ensureSameClass(parent, child);
    if (parent instanceof INmeBatchInstanceRecord) {
      return satisfiesRelationship((INmeBatchInstanceRecord) parent, (INmeBatchInstanceRecord) child);
    }
    else if (parent instanceof INmeBatchMasterRecord) {
      return satisfiesRelationship((INmeBatchMasterRecord) parent, (INmeBatchMasterRecord) child);
    }
    throw new NmeException("Unsupported record entity.");
  }

  /**
   * Compares exact runtime classes, so two records of different classes fail even if both
   * implement the same record interface. A null argument throws NullPointerException.
   */
  private void ensureSameClass(Object parent, Object child) throws NmeException {
    if (!parent.getClass().equals(child.getClass())) {
      throw new NmeException("Records have to be same type when checking relationship type.");
    }
  }
}
