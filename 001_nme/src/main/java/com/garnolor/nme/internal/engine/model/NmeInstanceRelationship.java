/*
 * Represents a directed link between two instance entities, joined by a key column on the parent
 * and a foreign-key column on the child. The constructor checks that both columns exist and share
 * a type, and stores the column names as the entities report them. Traversal reads the key value
 * from a source record, searches the target entity through that record's transaction, and keeps
 * only matches the relationship type accepts. The backward flag picks the direction: backward runs
 * from parent to child, otherwise from child to parent.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class NmeInstanceRelationship implements INmeInstanceRelationship {
    private final String name;
    private final String reverseName;

    private final INmeInstanceEntity parent, child;
    private final String parentColumn, foreignKeyColumn;

    /**
     * True means traversal starts at the parent and returns children; false means it starts at a
     * child and returns parents.
     */
    private final boolean backward;

    private final INmeInstanceRelationshipType type;

    public NmeInstanceRelationship(String name, String reverseName, INmeInstanceEntity parent,
                                   INmeInstanceEntity child, String parentColumn, String foreignKeyColumn,
                                   boolean backward, INmeInstanceRelationshipType type, INmeConfigContext ctx) throws NmeConfigException {

        // Checked before the column lookups, so a missing type fails through AssertUtil rather
        // than as a configuration error through ctx.
        AssertUtil.assertNotNull(type, "Relationship type was not provided");
        this.type = type;

        INmeInstanceColumn parentCol = parent.getColumnByName(parentColumn);
        INmeInstanceColumn childCol = child.getColumnByName(foreignKeyColumn);
        NmeConfigUtil.assertNotNull(parentCol, "Column '" + parentColumn + "' not found on " + parent.getName(), ctx);
        NmeConfigUtil.assertNotNull(childCol, "Column '" + foreignKeyColumn + "' not found on " + child.getName(), ctx);

        // Types are compared by identity; for example, an integer parent key and a string foreign
        // key are rejected even if their values could be converted.
        if (parentCol.getType() != childCol.getType()) {
            throw new NmeConfigException(ctx, "Cannot setup a relationship between " + parent.getName() + "." + parentColumn + "(" + parentCol.getType() + ") and " + child.getName() + "." + foreignKeyColumn + "(" + childCol.getType() + "), since the data types do not match");
        }

        this.name = name;
        this.reverseName = reverseName;

        this.parent = parent;
        this.child = child;
        // Stores the names the columns return rather than the given text, so later lookups use
        // each entity's own spelling.
        this.parentColumn = parentCol.getName();
        this.foreignKeyColumn = childCol.getName();

        this.backward = backward;
    }

    /**
     * Example: backward, a parent's parentColumn value is searched in the child's foreign-key
     * column; forward, a child's foreign-key value is searched in the parent's key column.
     */
    public Collection<INmeInstanceRecord> traverse(INmeInstanceRecord rec, int maxCount) throws NmeException {
        if (this.backward) {
            return doTraverse(rec, this.parent, this.child, this.parentColumn, this.foreignKeyColumn, maxCount);
        } else {
            return doTraverse(rec, this.child, this.parent, this.foreignKeyColumn, this.parentColumn, maxCount);
        }
    }

    @Override
    public Collection<INmeRecordBase> traverseGeneric(INmeRecordBase rec, int maxCount) throws NmeException {
        if (rec instanceof INmeInstanceRecord) {
            // Wraps the list read-only so it can be returned as a collection of the wider record
            // type.
            return Collections.unmodifiableCollection(traverse((INmeInstanceRecord) rec, maxCount)); // cheat a little!
        } else {
            throw new IllegalStateException("The relationship " + toString() + " does not support " + rec.getClass().getName());
        }
    }

    private Collection<INmeInstanceRecord> doTraverse(INmeInstanceRecord srcRec, INmeInstanceEntity srcType,
                                                      INmeInstanceEntity destType, String srcCol, String destCol,
                                                      int maxCount) throws NmeException {
        Collection<INmeInstanceRecord> ret = new ArrayList<>();

        // The record must belong to the start entity for this direction; entities are compared by
        // identity.
        AssertUtil.assertTrue(srcRec.getEntity() == srcType, "Invalid relationship operation!");
        Object value = srcRec.getValue(srcCol);

        // A null key has no related records, so an empty list is returned without a search.
        if (value == null) {
            return ret;
        }

        INmeInstanceAccessor destAcc = srcRec.getTransaction().getInstanceAccessor(destType);
        NmeSearchParameters search = new NmeSearchParameters(destCol, value);

        // Fetches from offset 0 at most maxCount records with an equal destCol value; filtering
        // comes after the limit, so fewer than maxCount may be returned even when more qualify.
        for (INmeInstanceRecord destRec : destAcc.findInstanceRecords(search, 0L, maxCount)) {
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
    public INmeInstanceEntity getChild() {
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
    public String getReverseRelationshipName() {
        return this.reverseName;
    }

    @Override
    public INmeInstanceEntity getParent() {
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

    /**
     * The entity a traversal ends at: the child when backward, else the parent.
     */
    @Override
    public INmeInstanceEntity getTargetEntity() {
        if (backward) {
            return child;
        } else {
            return parent;
        }
    }

    @Override
    public INmeInstanceRelationshipType getRelationshipType() {
        return type;
    }
}
