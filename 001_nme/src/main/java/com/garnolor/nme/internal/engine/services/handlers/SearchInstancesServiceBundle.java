/*
 * Creates the deprecated 'search' operations for instance entities by reusing the list service
 * implementation. Each call logs a deprecation warning, then builds one ListInstancesServiceImpl
 * per entity of the instance layer, passing 'search' as the operation name. The resulting services
 * therefore keep the old name while running the list logic.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;

import java.util.ArrayList;
import java.util.Collection;

/** Deprecated service bundle for creating 'search' operations on instances. Use 'list' instead. */
public class SearchInstancesServiceBundle implements INmeServiceCreator {

  @Override
  public Collection<INmeService> createServices(INmeModels models, INmeExecutor executor, INmeSecurity security, INmeAccessControlHandlerConfig.INmeAccessControlHandler accessHandler, INmeConfigContext ctx) {
    ctx.getLogger().warn(getClass().getName() + " is deprecated. Use 'list' service instead.");
    Collection<INmeService> ret = new ArrayList<>();
    for(INmeInstanceEntity type : models.getDataModel().getInstanceLayer().getEntities()) {
      // The same security and access handler given to this bundle are passed to every created
      // service.
      ret.add(new ListInstancesServiceBundle.ListInstancesServiceImpl(models, security, type, "search", accessHandler));
    }
    return ret;
  }

}
