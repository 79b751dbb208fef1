/*
 * Tests whether a parent and a foreign record satisfy a relationship. One overload takes records
 * from the trans package, the other takes batch records, and both may throw NmeException.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

public interface INmeBaseRelationshipType {

    boolean satisfiesRelationship(INmeRecordBase parent, INmeRecordBase foreign) throws NmeException;

    boolean satisfiesRelationship(INmeBatchRecordBase parent, INmeBatchRecordBase foreign) throws NmeException;

}
