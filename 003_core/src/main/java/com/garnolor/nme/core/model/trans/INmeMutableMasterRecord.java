/*
 * Editable master record whose related records are mutable master records reached through master
 * relationships.
 */
package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.model.INmeMasterRelationship;

public interface INmeMutableMasterRecord extends INmeMasterRecord, INmeMutableBaseRecord<INmeMutableMasterRecord, INmeMasterRelationship> {
}
