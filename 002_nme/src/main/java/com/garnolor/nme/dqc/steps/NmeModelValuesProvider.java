/*
 * Supplies the option lists for an MDC step's configuration properties, chosen by a parameter key
 * and by the step's current layer, master view and entity. Every list is read from the
 * NmeModelConfigProvider the step supplies. A missing link in the chain (no provider, unknown view
 * or entity, no consolidated instance entity) yields an empty list rather than an error.
 */
package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;
import com.garnolor.dqc.tasks.common.listValuesProviders.IListValuesProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class NmeModelValuesProvider implements IListValuesProvider {

    /**
     * Parameter keys matched in getValues; any other key gets an empty list.
     */
    public static final String MASTER_VIEWS = "master_views";
    public static final String ENTITIES = "entities";
    public static final String COLUMNS = "columns";
    public static final String COLUMNS_FOR_FILTER = "filter_columns";
    public static final String SOURCE_INSTANCE_COLUMNS = "source_instance_columns";

    @Override
    public Collection getValues(String parameter, IProcessStepConfig step, String propertyPath) {
        // The step must be an MdcStepBase, otherwise the cast throws ClassCastException.
        MdcStepBase mdcStep = (MdcStepBase) step;
        NmeModelConfigProvider provider = mdcStep.obtainModelConfigProvider();
        if (provider == null) {
            return Collections.emptyList();
        }
        switch (parameter) {
            case MASTER_VIEWS:
                // The instance layer has no master views to offer.
                if(mdcStep.getLayer() == NmeModelConfigProvider.ModelLayer.INSTANCE) {
                    return Collections.emptyList();
                }
                return provider.getMasterViews();
            case ENTITIES:
                if(mdcStep.getLayer() == NmeModelConfigProvider.ModelLayer.INSTANCE) {
                    return provider.getInstanceEntityNames();
                }
                // On the master layer, entity names come from the step's currently selected view.
                NmeModelConfigProvider.ModelMasterView mv = provider.getMasterView(mdcStep.getMasterView());
                if(mv == null) {
                    return Collections.emptyList();
                }
                return mv.getEntities().stream().map(NmeModelConfigProvider.ModelEntity::getName).collect(Collectors.toList());
            case COLUMNS:
                return getColumns(mdcStep, provider, true);
            case COLUMNS_FOR_FILTER:
                return getColumns(mdcStep, provider, false);
            case SOURCE_INSTANCE_COLUMNS:
                // The layer is not checked here: the chain runs master view, then master entity,
                // then its consolidated instance entity, and ends with that instance entity's
                // columns whose origin is "source".
                NmeModelConfigProvider.ModelMasterView mv2 = provider.getMasterView(mdcStep.getMasterView());
                if(mv2 == null) {
                    return Collections.emptyList();
                }
                NmeModelConfigProvider.ModelMasterEntity modelMasterEntity = mv2.getEntityByName(mdcStep.getEntity());
                if(modelMasterEntity == null) {
                    return Collections.emptyList();
                }
                NmeModelConfigProvider.ModelEntity modelInstanceEntity = modelMasterEntity.getCorrespondingInstanceEntity();
                if(modelInstanceEntity == null) {
                    return Collections.emptyList();
                }
                return modelInstanceEntity.getColumns()
                        .stream()
                        .filter(c -> "source".equals(c.getOrigin()))
                        .map(NmeModelConfigProvider.ModelColumn::getName)
                        .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
    
    /**
     * With engineColumns true every column name is returned, predefined ones included; with false,
     * engine columns are dropped. id and source_id stay, since they are built as non-engine. On
     * the master layer, an unknown view yields an empty list before any entity lookup.
     */
    private Collection getColumns(MdcStepBase mdcStep, NmeModelConfigProvider provider, boolean engineColumns) {
        NmeModelConfigProvider.ModelEntity modelEntity;
        if(mdcStep.getLayer() == NmeModelConfigProvider.ModelLayer.INSTANCE) {
            modelEntity = provider.getInstanceEntity(mdcStep.getEntity());
        }
        else {
            NmeModelConfigProvider.ModelMasterView mv = provider.getMasterView(mdcStep.getMasterView());
            if(mv == null) {
                return Collections.emptyList();
            }

            modelEntity = mv.getEntityByName(mdcStep.getEntity());
        }
        if(modelEntity == null) {
            return Collections.emptyList();
        }
        
        if (engineColumns) {
            return modelEntity.getColumns().stream().map(NmeModelConfigProvider.ModelColumn::getName).collect(Collectors.toList());
        }
        
        return modelEntity.getColumns()
                .stream()
                .filter(c -> !c.isEngineColumn())
                .map(NmeModelConfigProvider.ModelColumn::getName)
                .collect(Collectors.toList());
    }
}
