package com.garnolor.nme.core.routines;

import com.garnolor.nme.core.NmeException;

import java.util.Set;

/**
 * Routines api for plugins.
 */
public interface INmeRoutines {

  /**
   * Purge plugin used for deletion of persistent data.
   */
  interface INmePurger {

    /**
     * Purge data of entities.
     * 
     * @param entityNames names of entities to be purged
     * @throws NmeException
     */
    void purge(Set<String> entityNames) throws NmeException;
  }
}
