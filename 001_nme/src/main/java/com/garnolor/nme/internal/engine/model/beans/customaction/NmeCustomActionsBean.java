/*
 * Carries the parsed content of a custom-actions configuration: a list of entity entries, each
 * naming an entity by name, layer and, for the master layer, a master view, together with the
 * action configs to build for it. NmeCustomActions reads this bean and turns each entry into live
 * actions. Both arrays start empty, so an entry left unset iterates as nothing.
 */
package com.garnolor.nme.internal.engine.model.beans.customaction;

import com.garnolor.nme.core.model.customaction.INmeCustomActions;

public class NmeCustomActionsBean {

  private NmeCustomActionEntityBean[] entities = new NmeCustomActionEntityBean[0];

  public NmeCustomActionEntityBean[] getEntities() {
    return entities;
  }

  public void setEntities(NmeCustomActionEntityBean[] entities) {
    this.entities = entities;
  }

  public static class NmeCustomActionEntityBean {

    private String name;

    private String layer;

    private String masterView;

    private INmeCustomActions.INmeCustomActionConfig[] actions = new INmeCustomActions.INmeCustomActionConfig[0];

    public String getName() {
      return name;
    }

    public String getLayer() {
      return layer;
    }

    public String getMasterView() {
      return masterView;
    }

    public INmeCustomActions.INmeCustomActionConfig[] getActions() {
      return actions;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setLayer(String layer) {
      this.layer = layer;
    }

    public void setMasterView(String masterView) {
      this.masterView = masterView;
    }

    public void setActions(INmeCustomActions.INmeCustomActionConfig[] actions) {
      this.actions = actions;
    }
  }

}
