/*
 * Top-level handle on a configured data model. It gives access to the instance, master and dataset
 * layers and opens online or batch transactions. It returns consolidation action plans for the
 * whole model, for identifying one instance or master entity, and for previewing a merge. It also
 * exposes statistics, custom actions, matching names, the data quality firewall, model services
 * and event handler monitoring, and registers event handlers.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventHandlerConfig;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface INmeDataModel {
    String INSTANCE = "instance";
    String MASTER = "master";

    INmeInstanceModel getInstanceLayer();

    INmeMasterModel getMasterModel();

    INmeOnlineTransaction createTransaction() throws NmeException;

    INmeBatchTransaction createBatchTransaction(boolean useCache) throws NmeException;

    void addEventHandler(INmeEventHandlerConfig handlerConfig) throws NmeConfigException;

    List<INmeConsolidationAction> getConsolidationPlan();

    /**
     * Identify plans exist for both instance and master entities; the overload is chosen by the
     * argument's static type.
     */
    List<INmeConsolidationAction> getIdentifyPlan(INmeInstanceEntity instanceEntity);

    List<INmeConsolidationAction> getIdentifyPlan(INmeMasterEntity masterEntity);

    List<INmeConsolidationAction> getMergePreviewPlan(INmeMasterEntity masterEntity);

    INmeModelStatistics getModelStatistics();

    INmeCustomActions getCustomActions();

    Set<String> getAllMatchingNames();

    INmeDataQualityFirewall getDataQualityFirewall();

    INmeModelServices getModelServices();

    INmeEventHandlerMonitoring getEventHandlerMonitoring();

    INmeDatasetModel getDatasetLayer();

    /**
     * Two lookups: this one takes a config context and declares NmeConfigException, while the
     * overload below reports a missing entity through an empty Optional.
     */
    INmeEntityBase findEntity(String modelName, String layerName, String entityName, INmeConfigContext ctx) throws NmeConfigException;

    Optional<INmeEntityBase> findEntity(String modelName, String layerName, String entityName);

    String getTablePrefix();
}
