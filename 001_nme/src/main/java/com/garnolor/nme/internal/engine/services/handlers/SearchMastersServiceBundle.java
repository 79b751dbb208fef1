/*
 * Creates the deprecated 'search' operations for master entities by reusing the list service
 * implementation. Each call logs a deprecation warning, then walks every master view and builds
 * one ListMastersServiceImpl per entity in it, passing 'search' as the operation name. An entity
 * listed in two views therefore gets two services.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;

import java.util.ArrayList;
import java.util.Collection;

/** Deprecated service bundle for creating 'search' operations on masters. Use 'list' instead. */
public class SearchMastersServiceBundle implements INmeServiceCreator {

  @Override
  public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
    ctx.getLogger().warn(getClass().getName() + " is deprecated. Use 'list' service instead.");
    Collection<INmeService> ret = new ArrayList<>();
    for(INmeMasterView view : models.getDataModel().getMasterModel().getMasterViews()) {
      for(INmeMasterEntity type : view.getEntities()) {
        // The same security and access handler given to this bundle are passed to every created
        // service.
        ret.add(new ListMastersServiceBundle.ListMastersServiceImpl(models, security, type, "search", accessHandler));
      }
    }
    return ret;
  }

}
