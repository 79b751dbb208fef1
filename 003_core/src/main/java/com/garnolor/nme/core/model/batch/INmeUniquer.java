package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

/**
 * Provides the ability to remove duplicities from a set of objects (groups of object attributes).
 * NmeUniquer is completed by adding all necessary objects. Then it provides information about their number and unique
 * collection.
 *
 * @param <T> - type of the object that can be present in the set only once
 */
public interface INmeUniquer<T> extends IDisposableHandler {

  /**
   * Adds an item to be handled as a member of the collection handled by this object. Once the same item is added
   * again, it is not part of the collection (by result of {@link #getDistinctItems()}, but still also counted by {@link
   * #getDistinctItemCount()}
   *
   * @param item - item to add, must not ne null
   * @throws NmeException error raised while extracting values for comparisson in case of disc-based uniquer
   */
  void addItem(T item) throws NmeException;

  /**
   * @return number of added items including the duplicities
   */
  int getDistinctItemCount();

  /**
   * @return {@link Iterable} containing all distinct items added to this object via {@link #addItem(Object)}
   */
  Iterable<T> getDistinctItems();

  /**
   * Removes all added data and allows reuse of this object for a different set.
   *
   * @throws NmeException error during removal of the data
   */
  void reset() throws NmeException;

  /**
   * Releases whatever the uniquer holds; after this the object is not expected to be reused,
   * unlike after reset().
   */
  void dispose() throws NmeException;

}
