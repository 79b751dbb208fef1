/*
 * Represents a directed link between two master entities, joined by a parent key column and a
 * child foreign-key column read from a relationship bean. The constructor checks that both columns
 * exist and share a type, then attaches a related-record behavior only when
 * NmeRelatedRecordBehaviorUtils reports that this relationship can be resolved. Traversal reads
 * the key from a source record, searches the target entity through that record's transaction, and
 * keeps matches the relationship type accepts. The backward flag decides whether it runs parent to
 * child or child to parent.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterRelationshipType;
import com.garnolor.nme.core.model.related.INmeRelatedRecordBehavior;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.dqc.operations.NmeRelatedRecordBehaviorUtils;
import com.garnolor.nme.internal.engine.model.beans.AbstractMasterEntityBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class NmeMasterRelationship implements INmeMasterRelationship {
    private final String name;

    private final INmeMasterEntity parent, child;
    private final String parentColumn, foreignKeyColumn;

    private final boolean backward;

    private final INmeMasterRelationshipType type;

    /**
     * Not final: it stays null when the relationship cannot be resolved, so callers of
     * getRelatedRecordBehavior must allow for null.
     */
    private INmeRelatedRecordBehavior relatedRecordBehavior;

    public NmeMasterRelationship(String relName, AbstractMasterEntityBean.MasterRelationshipBean relBean, INmeMasterEntity parent,
            INmeMasterEntity child, boolean backward, INmeMasterRelationshipType type, INmeConfigContext ctx)
            throws NmeConfigException {

        String parentColumn = relBean.getParentColumn();
        String foreignKeyColumn = relBean.getForeignKeyColumn();

        this.type = type;
        AssertUtil.assertNotNull(type, "no type given!");

        INmeMasterColumn parentCol = parent.getColumnByName(parentColumn);
        INmeMasterColumn childCol = child.getColumnByName(foreignKeyColumn);
        NmeConfigUtil.assertNotNull(parentCol, "Column '" + parentColumn + "' not found on " + parent.getName(), ctx);
        NmeConfigUtil.assertNotNull(childCol, "Column '" + foreignKeyColumn + "' not found on " + child.getName(), ctx);
        // Column types are compared by identity; a mismatch is a configuration error naming both
        // entity columns and their types.
        if (parentCol.getType() != childCol.getType()) {
            throw new NmeConfigException(ctx, "Cannot setup a relationship between " + parent.getName() + "."
                    + parentColumn + "(" + parentCol.getType() + ") and " + child.getName() + "." + foreignKeyColumn + "("
                    + childCol.getType() + "), since the data types do not match");
        }

        this.name = relName;

        this.parent = parent;
        this.child = child;
        // Names come from the resolved columns, keeping each entity's own spelling.
        this.parentColumn = parentCol.getName();
        this.foreignKeyColumn = childCol.getName();

        this.backward = backward;

        // Runs last, once every field is set, because the check receives this object and may read
        // its entities, columns and direction.
        if(NmeRelatedRecordBehaviorUtils.canResolveRelationship(this)) {
            relatedRecordBehavior = new NmeRelatedRecordBehavior(relBean.getRelatedRecordBehavior());
        }
    }

    @Override
    public INmeRelatedRecordBehavior getRelatedRecordBehavior() {
        return relatedRecordBehavior;
    }

    @Override
    public Collection<INmeMasterRecord> traverse(INmeMasterRecord rec, int maxCount) throws NmeException {
        // Backward: from a parent record, find children whose foreign key equals its parent key.
        // Forward: from a child, find parents whose key equals its foreign key.
        if (this.backward) {
            return doTraverse(rec, this.parent, this.child, this.parentColumn, this.foreignKeyColumn, maxCount);
        } else {
            return doTraverse(rec, this.child, this.parent, this.foreignKeyColumn, this.parentColumn, maxCount);
        }
    }

    @Override
    public Collection<INmeRecordBase> traverseGeneric(INmeRecordBase rec, int maxCount) throws NmeException {
        if (rec instanceof INmeMasterRecord) {
            // Wraps the list read-only so it can be returned as a collection of the wider record
            // type.
            return Collections.unmodifiableCollection(traverse((INmeMasterRecord) rec, maxCount)); // cheat a little!
        } else {
            throw new IllegalStateException("The relationship " + toString() + " does not support " + rec.getClass().getName());
        }
    }

    private Collection<INmeMasterRecord> doTraverse(INmeMasterRecord srcRec, INmeMasterEntity srcType,
                                                    INmeMasterEntity destType, String srcCol, String destCol,
                                                    int maxCount) throws NmeException {
        Collection<INmeMasterRecord> ret = new ArrayList<>();

        // The record must belong to the start entity for this direction; entities are compared by
        // identity.
        AssertUtil.assertTrue(srcRec.getEntity() == srcType, "Invalid relationship operation!");
        Object value = srcRec.getValue(srcCol);

        // A null key has no related records, so an empty list is returned without a search.
        if (value == null) {
            return ret;
        }

        INmeMasterAccessor destAcc = srcRec.getTransaction().getMasterAccessor(destType);
        NmeSearchParameters search = new NmeSearchParameters(destCol, value);

        // Fetches from offset 0 at most maxCount records with an equal destCol value; filtering
        // comes after the limit, so fewer than maxCount may be returned even when more qualify.
        for (INmeMasterRecord destRec : destAcc.findMasterRecords(search, 0L, maxCount)) {
            boolean include;
            // satisfiesRelationship always receives the parent record first and the child second,
            // whichever way the traversal runs.
            if (this.backward) {
                include = type.satisfiesRelationship(srcRec, destRec);
            } else {
                include = type.satisfiesRelationship(destRec, srcRec);
            }

            if (include) {
                ret.add(destRec);
            }
        }

        return ret;
    }

    @Override
    public INmeMasterEntity getChild() {
        return this.child;
    }

    @Override
    public String getChildKeyColumn() {
        return this.foreignKeyColumn;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public INmeMasterEntity getParent() {
        return this.parent;
    }

    @Override
    public String getParentKeyColumn() {
        return this.parentColumn;
    }

    @Override
    public boolean isBackward() {
        return this.backward;
    }

    @Override
    public INmeMasterRelationshipType getRelationshipType() {
        return type;
    }
}
