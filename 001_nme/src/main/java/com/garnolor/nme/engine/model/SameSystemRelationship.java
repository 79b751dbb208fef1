/*
 * Treats a parent and child record as related only when their origin ids point to the same source
 * system object, compared by reference. For instance entities the config creates a handler without
 * any checks. For master entities it creates one only when neither side is a persistent master
 * entity. Each overload extracts both origin ids and passes them to one private comparison; a pair
 * of batch master records is rejected with IllegalStateException.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationshipType;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.internal.engine.model.trans.NmeVirtualInstanceMasterRecord;

import java.util.Map;

public class SameSystemRelationship implements INmeRelationshipTypeConfig {

    @Override
    public INmeInstanceRelationshipType createInstanceHandler(INmeInstanceEntity parentEntity, INmeInstanceEntity childEntity, INmeInstanceModel instanceModel, INmeConfigContext ctx) {
        return new SameSystemRelTypeNme();
    }

    @Override
    public INmeMasterRelationshipType createMasterHandler(INmeMasterEntity parentEntity, INmeMasterEntity childEntity, INmeInstanceModel instanceModel, INmeConfigContext ctx) throws NmeConfigException {
        if (parentEntity instanceof NmePersistentMasterEntity) {
            throw new NmeConfigException(ctx, TypeUtils.getSimpleClassName(getClass()) + " cannot be used on persistent master entity " + parentEntity.getName());
        }
        if (childEntity instanceof NmePersistentMasterEntity) {
            throw new NmeConfigException(ctx, TypeUtils.getSimpleClassName(getClass()) + " cannot be used on persistent master entity " + childEntity.getName());
        }
        return new SameSystemRelTypeNme();
    }

    /**
     * Static and free of fields: its result depends only on the records passed in.
     */
    public static class SameSystemRelTypeNme extends NmeAllEntityRelationshipType {

        @Override
        public boolean satisfiesRelationship(INmeBatchInstanceRecord parent, Map<String, Object> child) {
            // The map form of a record stores its origin id under "eng_origin"; the cast assumes
            // that type.
            INmeOriginId childOrigin = (INmeOriginId) child.get("eng_origin");
            return satisfiesRelationship(parent.getOriginId(), childOrigin);
        }

        @Override
        public boolean satisfiesRelationship(Map<String, Object> parent, INmeBatchInstanceRecord child) {
            INmeOriginId parentOrigin = (INmeOriginId) parent.get("eng_origin");
            return satisfiesRelationship(parentOrigin, child.getOriginId());
        }

        @Override
        public boolean satisfiesRelationship(INmeBatchInstanceRecord parent, INmeBatchInstanceRecord child) {
            return satisfiesRelationship(parent.getOriginId(), child.getOriginId());
        }

        @Override
        public boolean satisfiesRelationship(INmeBatchMasterRecord parent, INmeBatchMasterRecord child) {
            throw new IllegalStateException("Cannot resolve origin for two batch master records. This feature might be not yet implemented or there is wrong model configuration.");
        }

        @Override
        public boolean satisfiesRelationship(INmeInstanceRecord parent, INmeInstanceRecord child) {
            return satisfiesRelationship(parent.getOriginId(), child.getOriginId());
        }

        @Override
        public boolean satisfiesRelationship(INmeMasterRecord parent, INmeMasterRecord child) {
            return satisfiesRelationship(getOrigin(parent), getOrigin(child));
        }

        /**
         * Both origins must be non-null, since getSystem is called on each; a map without an
         * "eng_origin" entry would fail here with NullPointerException.
         */
        private boolean satisfiesRelationship(INmeOriginId parentOrigin, INmeOriginId childOrigin) {
            return parentOrigin.getSystem() == childOrigin.getSystem();
        }

        /**
         * Only virtual instance master records expose an instance origin id; any other master
         * record type throws IllegalStateException.
         */
        private INmeOriginId getOrigin(INmeMasterRecord rec) {
            if (rec instanceof NmeVirtualInstanceMasterRecord) {
                return ((NmeVirtualInstanceMasterRecord) rec).getInstanceOriginId();
            } else {
                throw new IllegalStateException("cannot get origin id for class" + rec.getClass().getName());
            }
        }
    }
}
