package com.garnolor.nme.core.plugin.history;

import com.garnolor.nme.core.model.INmeInstanceEntity;

/**
 * Entity in history, corresponding to an engine instance entity.
 */
public interface INmeHistoryInstanceEntity extends INmeHistoryEntity {

  /**
   * Engine instance entity this history entity mirrors.
   */
  INmeInstanceEntity getEntity();
}
