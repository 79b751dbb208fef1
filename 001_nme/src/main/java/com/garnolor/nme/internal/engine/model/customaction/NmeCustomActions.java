/*
 * Builds, from an optional configuration file, a map from model entities to the custom actions
 * defined for them, and answers lookups from that map. The constructor loads the file into an
 * NmeCustomActionsBean and resolves each entry to an instance or master entity through getEntity.
 * It then asks each action config to create its action against the model and that entity. All work
 * happens at construction; afterwards the map is only read.
 */
package com.garnolor.nme.internal.engine.model.customaction;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.NmeModelImpl;
import com.garnolor.nme.internal.engine.model.beans.customaction.NmeCustomActionsBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NmeCustomActions implements INmeCustomActions {

  private final Map<INmeEntityBase, Collection<INmeCustomAction>> actionMap = new HashMap<>();

  public NmeCustomActions(String fileName, NmeModelImpl model, INmeConfigContext ctx) throws NmeConfigException {
    // No file means no actions: the map stays empty and every lookup returns an empty list.
    if (fileName == null) {
      return;
    }
    NmeConfigUtil.assertFileExists(fileName, "File {0} does not exist", ctx);

    File f = ctx.resolveFile(fileName);
    // From here on ctx is the context local to the loaded file, so the later asserts, action
    // creation and exceptions all use it.
    ctx = ctx.createLocalContext(f);
    final NmeCustomActionsBean bean = NmeConfigUtil.setUpBean(f, new NmeCustomActionsBean(), ctx);

    for (NmeCustomActionsBean.NmeCustomActionEntityBean entityBean : bean.getEntities()) {
      final INmeEntityBase entity = getEntity(entityBean, model, ctx);

      final Collection<INmeCustomAction> actions = new ArrayList<>();
      // Names are checked per entity only; two entities may each have an action with the same
      // name.
      final Set<String> actionNames = new HashSet<>();
      for (INmeCustomActionConfig actionConfig : entityBean.getActions()) {
        final INmeCustomAction action = actionConfig.create(model, entity, ctx);

        String actionName = action.getName();
        if (actionNames.contains(actionName)) {
          throw new NmeConfigException(ctx, "Duplicate custom action '" + actionName + "' on entity: " + entity.getName());
        }

        actionNames.add(actionName);
        actions.add(action);
      }

      // If two entries resolve to the same entity, this put replaces the earlier entry's list.
      actionMap.put(entity, actions);
    }
  }

  private INmeEntityBase getEntity(final NmeCustomActionsBean.NmeCustomActionEntityBean entityBean, NmeModelImpl model, INmeConfigContext ctx) throws NmeConfigException {
    final String name = entityBean.getName();
    NmeConfigUtil.assertNotNull(name, "Entity name must be defined", ctx);

    final String layer = entityBean.getLayer();
    NmeConfigUtil.assertNotNull(layer, "Entity layer must be defined", ctx);

    // layer is checked for null first because a switch on a null String throws
    // NullPointerException; the master view is only read for the master layer.
    switch (layer) {
      case "instance": {
        final INmeEntityBase entity = model.getInstanceLayer().getEntity(name);
        NmeConfigUtil.assertNotNull(entity, "Entity does not exist.", ctx);
        return entity;
      }
      case "master": {
        final String masterViewName = entityBean.getMasterView();
        NmeConfigUtil.assertNotNull(masterViewName, "Entity master view must be defined", ctx);

        final INmeMasterView masterView = model.getMasterModel().getMasterView(masterViewName);
        NmeConfigUtil.assertNotNull(masterView, "Master view does not exist.", ctx);

        INmeMasterEntity masterEntity = masterView.getEntity(name);
        NmeConfigUtil.assertNotNull(masterEntity, "Entity does not exist.", ctx);
        return masterEntity;
      }
      default:
        throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(), "Unknown layer name: " + layer);

    }
  }

  @Override
  public Collection<INmeCustomAction> getCustomActions(INmeEntityBase entityBase) {
    final Collection<INmeCustomAction> actions = actionMap.get(entityBase);
    // The stored collection itself is returned, not a copy, and the lookup relies on the entity's
    // equals and hashCode.
    return actions == null ? Collections.emptyList() : actions;
  }
}
