/*
 * Decides whether a parent and child record belong to the same source system. Each side's system
 * can come from a named STRING column that holds a system name, or else from the record's origin.
 * The outer bean holds the two optional column names. createInstanceHandler and
 * createMasterHandler validate those names against the entities and return an inner handler. The
 * handler reads the same fields on every check, so later setter calls change its behavior without
 * being validated again. Each satisfiesRelationship overload resolves both systems through a
 * type-specific getSystem, which all lead into one resolver, and then compares the two results by
 * reference.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationshipType;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.internal.engine.model.trans.NmeVirtualInstanceMasterRecord;

import java.text.MessageFormat;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class SameSystemExtendedRelationship  implements INmeRelationshipTypeConfig {

    /**
     * Optional name of a parent-entity column whose value names the parent's source system; while
     * null, the parent's system is taken from its origin.
     */
    private String parentSystemColumnName = null;
    /**
     * Optional child-side counterpart of parentSystemColumnName, looked up on the child entity;
     * while null, the child's system is taken from its origin.
     */
    private String childSystemColumnName = null;

    public String getParentSystemColumnName() {
        return parentSystemColumnName;
    }

    public void setParentSystemColumnName(String parentSystemColumnName) {
        this.parentSystemColumnName = parentSystemColumnName;
    }

    public String getChildSystemColumnName() {
        return childSystemColumnName;
    }

    public void setChildSystemColumnName(String childSystemColumnName) {
        this.childSystemColumnName = childSystemColumnName;
    }

    /**
     * Rejects a configuration with neither column set. For each column that is set, it requires
     * the column to exist on its own side's entity and to be of type STRING. The resolver casts
     * column values to String, and this type check is what that cast depends on.
     */
    private void validate(INmeEntityBase parentEntity, INmeEntityBase childEntity, INmeConfigContext ctx) throws NmeConfigException {
        if (parentSystemColumnName == null && childSystemColumnName == null) {
            throw new NmeConfigException(ctx, MessageFormat.format("Relationship {0} between {1} and {2}: at least one of parentSystemColumnName and childSystemColumnName must be defined", getClass(), parentEntity.getName(), childEntity.getName()));
        }

        if (parentSystemColumnName != null) {
            INmeColumnBase col = parentEntity.getColumnByName(parentSystemColumnName);
            NmeConfigUtil.assertNotNull(col, MessageFormat.format("Relationship {0} between {1} and {2} is referencing column {3} that does not exist on {4}",
                    getClass(), parentEntity.getName(), childEntity.getName(), parentSystemColumnName, parentEntity.getName()), ctx);

            NmeConfigUtil.assertTrue(col.getType() == EntityColumnType.STRING,
                    MessageFormat.format("Relationship {0} between {1} and {2}, parentSystemColumnName is referencing column {3} that is not STRING",
                            getClass(), parentEntity.getName(), childEntity.getName(), parentSystemColumnName), ctx);
        }

        if (childSystemColumnName != null) {
            INmeColumnBase col = childEntity.getColumnByName(childSystemColumnName);
            NmeConfigUtil.assertNotNull(col, MessageFormat.format("Relationship {0} between {1} and {2} is referencing column {3} that does not exist on {4}",
                    getClass(), parentEntity.getName(), childEntity.getName(), childSystemColumnName, childEntity.getName()), ctx);

            NmeConfigUtil.assertTrue(col.getType() == EntityColumnType.STRING,
                    MessageFormat.format("Relationship {0} between {1} and {2}, childSystemColumnName is referencing column {3} that is not STRING",
                            getClass(), parentEntity.getName(), childEntity.getName(), childSystemColumnName), ctx);
        }
    }

    @Override
    public INmeInstanceRelationshipType createInstanceHandler(INmeInstanceEntity parentEntity, INmeInstanceEntity childEntity, INmeInstanceModel instanceModel, INmeConfigContext ctx) throws NmeConfigException {
        // Validation runs each time a handler is created, so an invalid column configuration fails
        // at model setup rather than at the first record comparison.
        validate(parentEntity, childEntity, ctx);
        return new SameSystemExtendedRelTypeNme(instanceModel);
    }

    @Override
    public INmeMasterRelationshipType createMasterHandler(INmeMasterEntity parentEntity, INmeMasterEntity childEntity, INmeInstanceModel instanceModel, INmeConfigContext ctx) throws NmeConfigException {
        // Persistent master entities are refused on either side before the columns are validated,
        // so such an entity fails with this message even if its columns are also invalid.
        if (parentEntity instanceof NmePersistentMasterEntity) {
            throw new NmeConfigException(ctx, TypeUtils.getSimpleClassName(getClass()) + " cannot be used on persistent master entity " + parentEntity.getName());
        }
        if (childEntity instanceof NmePersistentMasterEntity) {
            throw new NmeConfigException(ctx, TypeUtils.getSimpleClassName(getClass()) + " cannot be used on persistent master entity " + childEntity.getName());
        }
        validate(parentEntity, childEntity, ctx);
        return new SameSystemExtendedRelTypeNme(instanceModel);
    }

    /**
     * An inner class, not a static one: it reads the enclosing config's column fields directly
     * instead of copies taken when the handler was created.
     */
    private class SameSystemExtendedRelTypeNme extends NmeAllEntityRelationshipType {

        private final INmeInstanceModel instanceModel;

        private SameSystemExtendedRelTypeNme(INmeInstanceModel instanceModel) {
            this.instanceModel = instanceModel;
        }

        @Override
        public boolean satisfiesRelationship(INmeBatchInstanceRecord parent, Map<String, Object> child) {
            // Both systems are resolved before the comparison, so a name lookup failure throws
            // IllegalArgumentException instead of returning false. The comparison is by reference,
            // so two distinct objects standing for one system would not match.
            INmeSourceSystem parentSystem = getSystem(parent, parentSystemColumnName);
            INmeSourceSystem childSystem = getSystem(child, childSystemColumnName);
            return parentSystem == childSystem;
        }

        @Override
        public boolean satisfiesRelationship(Map<String, Object> parent, INmeBatchInstanceRecord child) {
            INmeSourceSystem parentSystem = getSystem(parent, parentSystemColumnName);
            INmeSourceSystem childSystem = getSystem(child, childSystemColumnName);
            return parentSystem == childSystem;
        }

        @Override
        public boolean satisfiesRelationship(INmeBatchInstanceRecord parent, INmeBatchInstanceRecord child) {
            INmeSourceSystem parentSystem = getSystem(parent, parentSystemColumnName);
            INmeSourceSystem childSystem = getSystem(child, childSystemColumnName);
            return parentSystem == childSystem;
        }

        @Override
        public boolean satisfiesRelationship(INmeBatchMasterRecord parent, INmeBatchMasterRecord child) {
            INmeSourceSystem parentSystem = getSystem(parent, parentSystemColumnName);
            INmeSourceSystem childSystem = getSystem(child, childSystemColumnName);
            return parentSystem == childSystem;
        }

        @Override
        public String getParentSystemColumn() {
            // Falls back to the superclass's value when no parent column is configured.
            return StringUtil.nvl(parentSystemColumnName, super.getParentSystemColumn());
        }

        @Override
        public String getChildSystemColumn() {
            return StringUtil.nvl(childSystemColumnName, super.getParentSystemColumn());
        }

        @Override
        public boolean satisfiesRelationship(INmeInstanceRecord parent, INmeInstanceRecord child) {

            INmeSourceSystem parentSystem = getSystem(parent, parentSystemColumnName);
            INmeSourceSystem childSystem = getSystem(child, childSystemColumnName);
            return parentSystem == childSystem;
        }

        @Override
        public boolean satisfiesRelationship(INmeMasterRecord parent, INmeMasterRecord child) {
            INmeSourceSystem parentSystem = getSystem(parent, parentSystemColumnName);
            INmeSourceSystem childSystem = getSystem(child, childSystemColumnName);
            return parentSystem == childSystem;
        }

        /**
         * Only virtual instance master records can be resolved; they supply the origin system of
         * their underlying instance record. Any other master record type throws
         * IllegalStateException.
         */
        private INmeSourceSystem getSystem(INmeMasterRecord rec, String columnName) {
            if (rec instanceof NmeVirtualInstanceMasterRecord) {
                return getSystem(
                        () -> ((NmeVirtualInstanceMasterRecord) rec).getInstanceOriginId().getSystem(),
                        rec::getValue,
                        createInvalidSourceSystemExceptionSupplier(rec, columnName),
                        columnName
                );
            } else {
                throw new IllegalStateException("Cannot get origin id for class" + rec.getClass().getName());
            }
        }

        /**
         * Batch master records have no origin to fall back on, so a column name is mandatory here.
         * The origin supplier below returns null, so a record whose column value is null resolves
         * to a null system, and two such records compare as equal.
         */
        private INmeSourceSystem getSystem(INmeBatchMasterRecord rec, String columnName) {
            if(columnName == null) {
                throw new IllegalStateException("Cannot get origin id for class " + rec.getClass().getName() + ". Name of column with value of system name must be specified.");
            }
            return getSystem(
                    () -> null,
                    rec::getValue,
                    createInvalidSourceSystemExceptionSupplier(rec, columnName),
                    columnName
            );
        }

        private INmeSourceSystem getSystem(INmeInstanceRecord rec, String columnName) {
            return getSystem(
                    () -> rec.getOriginId().getSystem(),
                    rec::getValue,
                    createInvalidSourceSystemExceptionSupplier(rec, columnName),
                    columnName
            );
        }

        private INmeSourceSystem getSystem(INmeBatchInstanceRecord rec, String columnName) {
            return getSystem(
                    () -> rec.getOriginId().getSystem(),
                    rec::getValue,
                    createInvalidSourceSystemExceptionSupplier(rec, columnName),
                    columnName
            );
        }

        /**
         * Map-shaped records carry their origin under the key "eng_origin"; the cast assumes an
         * INmeOriginId is stored there.
         */
        private INmeSourceSystem getSystem(Map<String, Object> rec, String columnName) {
            return getSystem(
                    () -> ((INmeOriginId) rec.get("eng_origin")).getSystem(),
                    rec::get,
                    createInvalidSourceSystemExceptionSupplier(rec, columnName),
                    columnName
            );
        }

        /**
         * Resolution order: if no column is configured, or the column holds null, the origin
         * supplier decides; otherwise the value is looked up by name in the instance model.
         * Example: with columnName "src" and value "CRM", getSourceSystemByName("CRM") is called.
         * If it returns null, the supplied exception reads: Record ... has invalid value 'CRM' for
         * source system in column src.
         */
        private INmeSourceSystem getSystem(Supplier<INmeSourceSystem> sourceSystemSupplier, Function<String, Object> getColumnValue, Function<String, IllegalArgumentException> invalidSourceSystemExceptionSupplier, String columnName) {
            if(columnName == null) {
                //and default behavior - get system from origin
                return sourceSystemSupplier.get();
            }
            // validate admitted only STRING columns; a value here that is not a String would throw
            // ClassCastException.
            String systemName = (String) getColumnValue.apply(columnName);

            if (systemName == null) {
                //and default behavior - get system from origin
                return sourceSystemSupplier.get();
            }

            INmeSourceSystem s = instanceModel.getSourceSystemByName(systemName);
            if (s == null) {
                throw invalidSourceSystemExceptionSupplier.apply(systemName);
            }
            return s;
        }

        /**
         * Returned as a function so the message, which embeds the record's toString, is formatted
         * only when a name fails to resolve. The doubled quotes in the pattern render as single
         * quotes around the value.
         */
        private Function<String, IllegalArgumentException> createInvalidSourceSystemExceptionSupplier(Object rec, String columnName) {
            return systemName ->
                    new IllegalArgumentException(
                            MessageFormat.format(
                                    "Record {0} has invalid value ''{1}'' for source system in column {2}",
                                    rec, systemName, columnName
                            )
                    );
        }
    }
}
