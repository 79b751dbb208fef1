/*
 * Collects, per record id, the change action for related entities of one persistent master entity.
 * It also tells callers whether resolution is needed, which is true when the entity's
 * related-record resolver has at least one parent relationship.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;

import java.util.HashMap;
import java.util.Map;

public class NmeChangesForRelatedEntities implements INmeBatchMasterAccessor.INmeWriteChangesForRelatedEntities, INmeBatchMasterAccessor.INmeReadChangesForRelatedEntities {
    private final boolean resolve;
    /**
     * A later addChange for the same id replaces the earlier action.
     */
    private final Map<Long, INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction> changes = new HashMap<>();

    public NmeChangesForRelatedEntities(NmePersistentMasterEntity entity) {
        this.resolve = entity.getRelatedRecordResolver().getParentRelationship().size() > 0;
    }

    @Override
    public boolean mustResolve() {
        return resolve;
    }

    @Override
    public boolean hasChange() {
        return !changes.isEmpty();
    }

    @Override
    public void addChange(long id, INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction type) {
        changes.put(id, type);
    }

    @Override
    public Map<Long, INmeRelatedRecordBehavior.INmeRelatedEntitiesChangeTypeAction> getChanges() {
        return changes;
    }
}
