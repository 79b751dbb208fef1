/*
 * Builds an audit filter that selects written records by entity type, from entity references set
 * on the bean. createFilter resolves each reference by name in the data model's instance layer and
 * collects the results into a set. It fails with a configuration error when a name is empty, a
 * layer other than instance is given, or no entity matches. The nested filter it returns audits a
 * write only when the record's entity is in that set.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;
import com.garnolor.nme.internal.engine.model.beans.NmeEntityIdBean;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * An {@link INmeAuditFilterConfig audit filter} which matches all records written to the given list of
 * instance entities.<br>
 * Entities are specified in configuration XML file like this:
 *
 * <code>
 * &lt;filterByEntities xsi:type="WriteEntities"&gt;
 * &lt;entities layer="instance" name="shipment" /&gt;
 * &lt;/filterByEntities&gt;
 * </code>
 */
public class WriteEntities implements INmeAuditFilterConfig {

    /**
     * Entity references as set from configuration; only createFilter reads them, and it resolves
     * them again on each call.
     */
    private NmeEntityIdBean[] entities;

    @Override
    public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) throws NmeConfigException {
        Set<INmeEntityBase> types = new HashSet<INmeEntityBase>();
        for (NmeEntityIdBean entity : entities) {
            NmeConfigUtil.assertNotEmpty(entity.getName(), MessageFormat.format("{0}: entity is missing name attribute", getClass().getSimpleName()), configCtx);
            // A null layer is accepted and taken to mean the instance layer; any value other than
            // instance stops configuration.
            if (entity.getLayer() != null && !"instance".equals(entity.getLayer())) {
                throw new NmeConfigException(configCtx, MessageFormat.format("{0}: entity is missing name attribute", getClass().getSimpleName()));
            }
            // The lookup searches the instance layer only, so the set holds only instance
            // entities.
            final INmeInstanceEntity type = dataModel.getInstanceLayer().getEntity(entity.getName());
            NmeConfigUtil.assertNotNull(type, MessageFormat.format("{0}: referenced entity {1} does not exist", getClass().getSimpleName(), entity), configCtx);
            types.add(type);
        }
        return new WriteEntitiesImpl(types);
    }

    private static class WriteEntitiesImpl extends NmeAuditFilterBase {
        private final Set<INmeEntityBase> types;

        public WriteEntitiesImpl(Set<INmeEntityBase> types) {
            this.types = types;
        }

        @Override
        public boolean shouldAuditWriteRecord(IIdentity identity, INmeBatchInstanceRecord batchRec) {
            // Membership uses HashSet semantics, so an entity listed twice in configuration is
            // stored once.
            return types.contains(batchRec.getEntity());
        }
    }

    public NmeEntityIdBean[] getEntities() {
        return entities;
    }

    public void setEntities(NmeEntityIdBean[] entities) {
        this.entities = entities;
    }
}
