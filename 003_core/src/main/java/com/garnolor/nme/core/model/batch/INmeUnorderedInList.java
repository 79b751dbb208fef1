package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

/**
 * An object allowing to perform {@code WHERE <identifier> IN (<list of ids>)} on a table in and out of order (in sense
 * of the {@code ORDER BY} in its select. The list built via {@link #getMatched()} and {@link #getUnmatched()} is
 * expected to contain:<ul><li>rejected records, that is records whose id does not match the criteria</li><li>records
 * matching the criteria
 * </ul>
 *
 * @param <T> type of the data to fetch into this {@link Iterable}
 */
public interface INmeUnorderedInList<T> extends IDisposableHandler {

  /**
   * Requests a data for given id. Depending on its value, it can be either fetched from cache and filled in
   * out-of-order list or added to request for new data batch. In latter case the request merely fills an internal
   * buffer and actual request for data is sent to database only from time to time.
   *
   * @param id identifier to request
   * @throws NmeException error while requesting the data
   */
  void addRequest(Object id) throws NmeException;

  /**
   * Records whose requested ids were found by the batched IN queries; pending requests may be sent
   * to the database when this is read.
   */
  Iterable<T> getMatched() throws NmeException;

  /**
   * Records from the requested set that did not match the criteria, the rejected counterpart of
   * getMatched().
   */
  Iterable<T> getUnmatched() throws NmeException;

  /**
   * Number of ids passed to addRequest so far, counted as a long because batch runs can exceed the
   * int range.
   */
  long getRequestCount();

  /**
   * Releases cached rows and buffers held between batched requests.
   */
  void dispose() throws NmeException;

}
