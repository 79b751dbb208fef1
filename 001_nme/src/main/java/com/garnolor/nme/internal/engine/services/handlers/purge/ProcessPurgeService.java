/*
 * Builds the four purge services from one base name. createServices gets the history component
 * from the config context and creates the sync, async, async-get and preview services. Each gets
 * the base name plus a suffix. The async-get service takes the type ID of the async service built
 * in the same call, so the async service is created first.
 */
package com.garnolor.nme.internal.engine.services.handlers.purge;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementation of {@code processPurge} group of services (processPurgePreview, processPurge,
 * processPurgeAsync, processPurgeAsyncGet).
 *
 */
public class ProcessPurgeService implements INmeServiceCreator {

    /**
     * With the default, the services are named processPurge, processPurgeAsync,
     * processPurgeAsyncGet and processPurgePreview.
     */
    private String name = "processPurge";

    @Override
    public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security,
                                                  INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {

        // History goes only to the sync and async services; the preview service is built without
        // it.
        INmeHistory history = ctx.getComponentService(INmeHistory.class);

        Collection<INmeService> ret = new ArrayList<INmeService>();
        ret.add(new ProcessPurgeSyncService(name, models.getDataModel(), executor, history));
        ProcessPurgeAsyncService async = new ProcessPurgeAsyncService(name + "Async", models.getDataModel(), executor, history);
        ret.add(async);
        ret.add(new ProcessPurgeAsyncGetService(name + "AsyncGet", async.getTypeId(), executor));
        ret.add(new ProcessPurgePreviewService(name + "Preview", models.getDataModel(), executor));
        return ret;
    }

    public String getName() {
        return name;
    }

    /**
     * Changes only the names of services created after this call.
     */
    public void setName(String name) {
        this.name = name;
    }

}
