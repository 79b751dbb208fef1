/*
 * Loads a dataset configuration file and builds one NmeDatasetEntity per dataset in it, keyed by
 * name without regard to case. Before the file is parsed, it collects the tables of all instance
 * entities and of non-virtual master entities into a placeholder map. Names in that map look like
 * INSTANCE_<name> or MASTER_<view>_<name>. Each dataset gets the map to register its SQL source. A
 * null file name leaves the layer with no entities.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeDatasetModel;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.beans.dataset.DatasetLayerBean;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a model of the dataset layer.
 *
 */
public class NmeDatasetLayer implements INmeDatasetModel {

    /**
     * Joins the parts of a placeholder name, e.g. master view "Crm" and entity "Party" give
     * "MASTER_Crm_Party".
     */
    private static final char TEMPLATE_SEPARATOR = '_';
    private final CaseInsensitiveKeyMap<NmeDatasetEntity> entities = new CaseInsensitiveKeyMap<>();
    private final ILogger logger;

    /**
     * The constructor parses a configuration of datasets.
     *
     */
    public NmeDatasetLayer(String fileName, INmeDataModel model, INmePersistenceLayer persistence, INmeConfigContext ctx) throws NmeException {
        logger = ctx.getLogger().createSubLogger("Datasets");
        // The logger is set before this early return, so a layer without a file still has one
        // while getEntities returns an empty collection.
        if (fileName == null) {
            return;
        }
        NmeConfigUtil.assertFileExists(fileName, "File {0} does not exist", ctx);
        File f = ctx.resolveFile(fileName);
        // From here on, configuration errors are reported against the resolved dataset file.
        ctx = ctx.createLocalContext(f);
        // Built once and shared by every dataset; the model's instance layer and master views are
        // read now, so they must already hold their entities.
        Map<String, INmePersistentTable> placeholders = createPlaceholders(model);
        DatasetLayerBean bean = NmeConfigUtil.setUpBean(f, new DatasetLayerBean(), ctx);
        for (DatasetLayerBean.DatasetBean datasetBean : bean.getDataSets()) {
            NmeDatasetEntity entity = new NmeDatasetEntity(datasetBean, model, persistence, placeholders, ctx);
            // A duplicate is only found after the second entity has been constructed, so its
            // dataset has already been registered with the persistence layer when the exception is
            // thrown.
            Object old = entities.put(entity.getName(), entity);
            if (old != null) {
                throw new NmeConfigException(ctx, "Duplicate dataset entity: '" + entity.getName() + "'");
            }
        }
    }

    @Override
    public Collection<INmeDatasetEntity> getEntities() {
        return Collections.unmodifiableCollection(entities.values());
    }

    public INmeDatasetEntity getEntity(String name) {
        return entities.get(name);
    }

    private Map<String, INmePersistentTable> createPlaceholders(INmeDataModel model) {
        Map<String, INmePersistentTable> placeholders = new HashMap<>();
        // A plain HashMap, so placeholder keys are case-sensitive, unlike dataset and column
        // names; an instance entity "Party" becomes "INSTANCE_Party".
        model.getInstanceLayer().getEntities().forEach(entity -> placeholders.put(convertNameToTemplateFormat(entity.getEntityId()), entity.getTable()));
        // Virtual master entities are skipped, while every other master type is added under its
        // view-qualified name.
        model.getMasterModel().getMasterViews().stream().flatMap(mv -> mv.getEntities().stream())
                .filter(entity -> entity.getMasterType() != MasterEntityType.VIRTUAL)
                .forEach(entity -> placeholders.put(convertNameToTemplateFormat(entity.getEntityId()), entity.getTable()));
        return placeholders;
    }

    private String convertNameToTemplateFormat(NmeEntityId entityId) {
        switch (entityId.getType()) {
            case INSTANCE:
                return "INSTANCE" + TEMPLATE_SEPARATOR + entityId.getName();
            case MASTER:
                return "MASTER" + TEMPLATE_SEPARATOR + entityId.getMasterView() + TEMPLATE_SEPARATOR + entityId.getName();
            default:
                // Only instance and master ids can become placeholders; any other type stops the
                // load.
                throw new IllegalArgumentException("Internal error: attempt to use " + entityId + " in datasets.");
        }
    }
}
