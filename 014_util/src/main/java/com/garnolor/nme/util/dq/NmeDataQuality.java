/*
 * Loads data quality message definitions from an XML file and uses them to turn the codes stored
 * in a record's explanation columns into message objects. The constructor binds the XML onto a
 * NmeDataQualityBean, builds a global code-to-message table, and gives every instance entity of
 * the model an NmeEntityDataQuality holding its explanation columns and a translation table.
 * getDqMessages routes a record to the helper for its entity, which collects the matching
 * messages.
 */
package com.garnolor.nme.util.dq;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Holds translate records for human friendly interpretation.
 */
public class NmeDataQuality implements INmeDataQuality {

    private final INmeConfigContext ctx;
    /**
     * Shared as-is by every entity without its own section; entities with a section get their own
     * copy.
     */
    private final Map<String, NmeRecordDqMessage> globalTranslations = new HashMap<String, NmeRecordDqMessage>();
    /**
     * Has a key for every entity of the instance layer once the constructor ends, so lookups fail
     * only for records of other entities.
     */
    private final Map<INmeInstanceEntity, NmeEntityDataQuality> entitiesDq = new HashMap<INmeInstanceEntity, NmeEntityDataQuality>();

    /**
     * Loads DQ descriptions from XML file.
     */
    public NmeDataQuality(String fileName, INmeDataModel model, INmeConfigContext parentCtx) throws NmeConfigException {
        File f = parentCtx.resolveFile(fileName);
        AssertUtil.assertNotNull(f, "no file given!");
        // The local context is created before parsing so every configuration error below is
        // reported against this file.
        ctx = parentCtx.createLocalContext(f);

        NmeDataQualityBean dqBean = new NmeDataQualityBean();
        try {
            Element el = XmlDomUtil.createRootElement(f);
            BeanUtil.setUpBean(dqBean, el);
        } catch (Throwable t) {
            throw new NmeConfigException(ctx, t);
        }

        for (NmeDataQualityBean.NmeDqMessageBean msgBean : dqBean.getMessages()) {

            // Global codes must be unique; the first repeated code stops loading.
            NmeRecordDqMessage old = globalTranslations.put(msgBean.getCode(), new NmeRecordDqMessage(msgBean));
            if (old != null) {
                throw new NmeConfigException(ctx, MessageFormat.format("Duplicate message with code {0}", old.getCode()));
            }
        }

        INmeInstanceModel instanceModel = model.getInstanceLayer();
        for (NmeDataQualityBean.NmeDqEntityBean entityConfig : dqBean.getEntityConfigs()) {
            INmeInstanceEntity entity = instanceModel.getEntity(entityConfig.getEntity());
            NmeConfigUtil.assertNotNull(entity, MessageFormat.format("Unknown instance entity {0}", entityConfig.getEntity()), ctx);

            // A copy of the global table, so an entity message with an existing code overrides the
            // global one for this entity only; repeated codes within the section are not rejected
            // and the later one wins.
            Map<String, NmeRecordDqMessage> entityTranslations = new HashMap<String, NmeRecordDqMessage>(globalTranslations);
            for (NmeDataQualityBean.NmeDqMessageBean msgBean : entityConfig.getMessages()) {
                entityTranslations.put(msgBean.getCode(), new NmeRecordDqMessage(msgBean));
            }
            // An entity named in two sections ends up with the translations of the last one.
            this.entitiesDq.put(entity, new NmeEntityDataQuality(entity, dqBean.getExplanationColumnsRegex(), entityTranslations, ctx));
        }

        // Remaining entities are global only
        for (INmeInstanceEntity entity : instanceModel.getEntities()) {
            if (!this.entitiesDq.containsKey(entity)) {
                // Gets the global map itself, not a copy.
                this.entitiesDq.put(entity, new NmeEntityDataQuality(entity, dqBean.getExplanationColumnsRegex(), globalTranslations, ctx));
            }
        }
    }

    @Override
    public List<NmeRecordDqMessage> getDqMessages(INmeMutableInstanceRecord record) {
        // The record's entity is the lookup key.
        NmeEntityDataQuality entityDq = this.entitiesDq.get(record.getEntity());
        if (entityDq == null) {
            throw new IllegalArgumentException("Unknown instance type");
        }
        return entityDq.getDqMessages(record);
    }

    private static class NmeEntityDataQuality {

        private final Map<String, NmeRecordDqMessage> translations;
        private final String[] explanationColumns;

        public NmeEntityDataQuality(INmeInstanceEntity type, String expColumnRegex, Map<String, NmeRecordDqMessage> translations, INmeConfigContext ctx) throws NmeConfigException {
            this.translations = translations;

            List<String> expCols = new ArrayList<String>();
            for (INmeInstanceColumn col : type.getColumns()) {
                // String.matches must match the whole name: with the default regex exp_.* a column
                // exp_addr is selected while addr_exp is not.
                if (col.getName().matches(expColumnRegex)) {
                    // Each matched column must be STRING, because its value is later cast to
                    // String.
                    NmeConfigUtil.assertTrue(col.getType() == EntityColumnType.STRING, MessageFormat.format("Matched explanation column {0} is not of type STRING", col.getName()), ctx);
                    expCols.add(col.getName());
                }
            }
            this.explanationColumns = expCols.toArray(new String[expCols.size()]);
        }

        List<NmeRecordDqMessage> getDqMessages(INmeMutableInstanceRecord record) {
            // The set drops repeats, so a code found in several explanation columns yields one
            // message; the returned list has no defined order.
            Set<NmeRecordDqMessage> messages = new HashSet<NmeRecordDqMessage>();
            for (String expCol : explanationColumns) {
                String fullExplanations = (String) record.getValue(expCol);
                // A null value means the column holds no codes.
                if (fullExplanations != null) {
                    // The value is split on spaces, and any token without a translation is
                    // skipped.
                    String[] explanations = StringUtil.split(fullExplanations, ' ');

                    for (String exp : explanations) {
                        NmeRecordDqMessage msg;
                        if ((msg = this.translations.get(exp)) != null) {
                            messages.add(msg);
                        }
                    }
                }
            }
            return new ArrayList<NmeRecordDqMessage>(messages);
        }
    }
}
