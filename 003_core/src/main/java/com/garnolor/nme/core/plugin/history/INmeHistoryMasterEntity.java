package com.garnolor.nme.core.plugin.history;

import com.garnolor.nme.core.model.INmeMasterEntity;

/**
 * Entity in history, corresponding to an engine master entity.
 */
public interface INmeHistoryMasterEntity extends INmeHistoryEntity {

  /**
   * Engine master entity this history entity mirrors.
   */
  INmeMasterEntity getEntity();
}
