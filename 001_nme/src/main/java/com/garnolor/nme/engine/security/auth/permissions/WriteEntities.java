/*
 * Permission configuration that grants write access only to the entities it lists, each optionally
 * narrowed to certain source systems and column-value conditions. The entity beans are set through
 * setEntities, then validate resolves each name against the data model's instance layer and turns
 * its bean into restrictions through createRestrictions, storing them in a map keyed by entity.
 * getWriteEntityRestrictions reads only that map, so validate must run first; entities that are
 * missing or whose settings fail are skipped with a warning and end up denied.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;
import com.garnolor.nme.core.security.NmeSecurityRecordConditionBean;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.security.NmeSecurityWriteRestrictions;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WriteEntities extends NmePermissionConfigBase {

    /**
     * Raw per-entity settings as configured; only validate reads them.
     */
    private NmeInstanceEntityPermissionsBean[] entities;
    /**
     * Built by validate and null until it has run; holds an entry only for entities that exist and
     * whose settings resolved.
     */
    private Map<INmeInstanceEntity, INmeSecurityWriteRestrictions> entitiesRestrictions;

    @Override
    public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor, INmeConfigContext configCtx)
            throws NmeConfigException {
        entitiesRestrictions = new HashMap<>();
        for (NmeInstanceEntityPermissionsBean entity : entities) {
            // This check sits outside the try below, so if it raises NmeConfigException the
            // exception leaves validate instead of only being logged.
            NmeConfigUtil.assertNotNull(StringUtil.trimToNull(entity.getName()), MessageFormat.format("Entity in {0} is missing name attribute", this.getClass()), configCtx);

            INmeInstanceEntity e = dataModel.getInstanceLayer().getEntity(entity.getName());
            if (e == null) {
                configCtx.getLogger().warn(MessageFormat.format("{0} referenced entity {1} does not exist", this.getClass().getSimpleName(), entity.getName()));
            } else {
                try {
                    INmeSecurityWriteRestrictions restrictions = createRestrictions(dataModel, e, entity, configCtx);
                    // put runs before the duplicate check, so when a name appears twice the later
                    // entry's restrictions stay in the map and, if the assertion throws, the
                    // duplicate is only logged.
                    INmeSecurityWriteRestrictions old = entitiesRestrictions.put(e, restrictions);
                    NmeConfigUtil.assertTrue(old == null, MessageFormat.format("Duplicate entity {0} in {1}", entity.getName(), this.getClass().getSimpleName()), configCtx);
                } catch (NmeConfigException ex) {
                    // invalid entity permissions are only logged
                    configCtx.getLogger().warn(ex.getMessage());
                }
            }
        }
    }

    /**
     * With no source systems and no conditions the entity gets FULL_ACCESS; otherwise each named
     * source system and condition column must resolve. For example, sourceSystems ["A"] plus one
     * condition on column status yields restrictions with that one system and a status search
     * parameter.
     */
    protected INmeSecurityWriteRestrictions createRestrictions(INmeDataModel dataModel, INmeEntityBase entity, NmeInstanceEntityPermissionsBean bean, INmeConfigContext configCtx) throws NmeConfigException {
        if (bean.getSourceSystems().length == 0 && bean.getConditions().length == 0) {
            return INmeSecurityWriteRestrictions.FULL_ACCESS;
        }

        Set<INmeSourceSystem> sourceSystems = new HashSet<>();
        for (String systemName : bean.getSourceSystems()) {
            INmeSourceSystem s = dataModel.getInstanceLayer().getSourceSystemByName(systemName);
            NmeConfigUtil.assertNotNull(s, MessageFormat.format("Source system {0} referenced in permission {1} does not exist", systemName, this.getClass().getSimpleName()), configCtx);
            sourceSystems.add(s);
        }

        NmeSearchParameters conditions = new NmeSearchParameters();
        for (NmeSecurityRecordConditionBean condition : bean.getConditions()) {
            String columnName = condition.getColumn();
            INmeColumnBase column = entity.getColumnByName(columnName);
            // The doubled quote is MessageFormat's escape for a single apostrophe in the message.
            NmeConfigUtil.assertNotNull(column, MessageFormat.format("Column {0} referenced in permission {1}''s conditions is not in entity {2}", columnName, this.getClass().getSimpleName(), entity.getName()), configCtx);

            // The configured value is converted to the column's own type before it becomes a
            // search parameter.
            Object value = column.getType().fromObject(condition.getValue());

            conditions.addParameter(columnName, value);
        }

        return NmeSecurityWriteRestrictions.createInstance(sourceSystems, conditions);
    }

    @Override
    public INmeSecurityWriteRestrictions getWriteEntityRestrictions(INmeInstanceEntity type) {
        INmeSecurityWriteRestrictions r = entitiesRestrictions.get(type);
        // Entities not listed, not found, or dropped because their settings failed all get
        // NO_ACCESS.
        if (r == null) {
            return INmeSecurityWriteRestrictions.NO_ACCESS;
        } else {
            return r;
        }
    }

    public NmeInstanceEntityPermissionsBean[] getEntities() {
        return entities;
    }

    public void setEntities(NmeInstanceEntityPermissionsBean[] entities) {
        this.entities = entities;
    }

    /**
     * Both arrays default to empty, so an entity given only a name gets full access.
     */
    public static class NmeInstanceEntityPermissionsBean {
        private String name;
        private String[] sourceSystems = new String[0];
        private NmeSecurityRecordConditionBean[] conditions = new NmeSecurityRecordConditionBean[0];

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String[] getSourceSystems() {
            return sourceSystems;
        }

        public void setSourceSystems(String[] sourceSystems) {
            this.sourceSystems = sourceSystems;
        }

        public NmeSecurityRecordConditionBean[] getConditions() {
            return conditions;
        }

        public void setConditions(NmeSecurityRecordConditionBean[] conditions) {
            this.conditions = conditions;
        }
    }

}
