package com.garnolor.nme.core.plugin.history;

/**
 * History master interface.
 */
public interface INmeHistory {

  /**
   * Get history model.
   * 
   * @return model of history entities
   */
  INmeHistoryModel getModel();
}
