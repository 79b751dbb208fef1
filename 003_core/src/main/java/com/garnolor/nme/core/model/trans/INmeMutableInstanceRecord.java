/*
 * Instance record that can also be edited and related to other mutable instance records through
 * instance relationships.
 */
package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.model.INmeInstanceRelationship;

public interface INmeMutableInstanceRecord extends INmeInstanceRecord, INmeMutableBaseRecord<INmeMutableInstanceRecord, INmeInstanceRelationship> {
}
