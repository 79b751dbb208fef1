/*
 * Configuration for a stream loader that applies delta messages to the data model. It holds a
 * message transformer, a source deletion strategy and per-entity column lists; create checks that
 * a transformer is set, then hands this whole bean, the data model and the executor to
 * NmeStreamDeltaLoad.
 */
package com.garnolor.nme.engine.stream;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.stream.INmeStreamLoaderConfig;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.stream.NmeStreamDeltaLoad;

public class DeltaLoad implements INmeStreamLoaderConfig {

    private INmeStreamMessageTransformerConfig transformer;
    /**
     * Defaults to DEACTIVATE when the configuration does not set a strategy.
     */
    private SourceDeletionStrategy sourceDeletionStrategy = SourceDeletionStrategy.DEACTIVATE;
    private NmeDeltaEntityConfig[] entities;

    @Override
    public INmeStreamLoader create(String name, INmeModels models, INmeExecutor executor, INmeConfigContext configCtx) throws NmeConfigException {
        // The consumer name goes into the error so a missing transformer can be traced to its
        // consumer; the other fields are not checked here.
        NmeConfigUtil.assertNotNull(transformer, "Transformer configuration is missing for consumer " + name, configCtx);
        return new NmeStreamDeltaLoad(this, name, models.getDataModel(), executor, configCtx);
    }

    public INmeStreamMessageTransformerConfig getTransformer() {
        return transformer;
    }

    public void setTransformer(INmeStreamMessageTransformerConfig transformer) {
        this.transformer = transformer;
    }

    public SourceDeletionStrategy getSourceDeletionStrategy() {
        return sourceDeletionStrategy;
    }

    public void setSourceDeletionStrategy(SourceDeletionStrategy sourceDeletionStrategy) {
        this.sourceDeletionStrategy = sourceDeletionStrategy;
    }

    public NmeDeltaEntityConfig[] getEntities() {
        return entities;
    }

    public void setEntities(NmeDeltaEntityConfig[] entities) {
        this.entities = entities;
    }

    /**
     * Names one entity and a list of its columns; neither field is checked in this class.
     */
    public static class NmeDeltaEntityConfig {
        private String name;
        private String[] columns;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String[] getColumns() {
            return columns;
        }

        public void setColumns(String[] columns) {
            this.columns = columns;
        }
    }


}
