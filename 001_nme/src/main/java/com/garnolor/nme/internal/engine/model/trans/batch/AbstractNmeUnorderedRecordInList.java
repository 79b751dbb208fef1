/*
 * Wraps an unordered input list of source records and exposes its matched and unmatched results as
 * records of another type, skipping every source record whose id is in an active id set. Requests
 * and the request count pass straight to the wrapped list. Iteration is lazy: each surviving
 * record is converted through makeRecord only when it is reached. The instance enlists itself with
 * a disposable holder when built; dispose releases the wrapped list and the id set, then
 * unregisters from the holder.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeIdSet.INmeIdSetQuery;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Iterator;
import java.util.function.Function;

abstract public class AbstractNmeUnorderedRecordInList<T, S> implements INmeUnorderedInList<T> {

  private final DisposableHolder disposableHolder;
  private final INmeUnorderedInList<S> inL;
  private final INmeIdSetQuery<Long> activeIdList;

  public AbstractNmeUnorderedRecordInList(INmeUnorderedInList<S> inL,
      INmeIdSetQuery<Long> activeIdList, DisposableHolder disposableHolder) {
    super();

    this.inL = inL;
    this.activeIdList = activeIdList;
    this.disposableHolder = disposableHolder;

    // Ties this list's lifetime to the holder; dispose undoes it with unregister.
    disposableHolder.enlist(this);
  }

  @Override
  public void addRequest(Object request) throws NmeException {
    inL.addRequest(request);
  }

  @Override
  public void dispose() throws NmeException {
    inL.dispose();
    activeIdList.dispose();
    disposableHolder.unregister(this);
  }

  @Override
  public Iterable<T> getMatched() throws NmeException {
    return new FilteredIterable(inL.getMatched().iterator());
  }

  @Override
  public long getRequestCount() {
    return inL.getRequestCount();
  }

  @Override
  public Iterable<T> getUnmatched() throws NmeException {
    return new FilteredIterable(inL.getUnmatched().iterator());
  }

  private class FilteredIterable extends AbstractLazyIterator<T> {

    private final Iterator<S> delegate;

    public FilteredIterable(Iterator<S> iterator) {
      this.delegate = iterator;
    }

    /**
     * For example, with 5 in the active id set and a delegate yielding ids 3, 5, 7, successive
     * calls return the records for 3, then 7, then null once the delegate is exhausted.
     */
    @Override
    protected T loadNextElement() {
      while (delegate.hasNext()) {
        final S rec = delegate.next();
        if (!activeIdList.contains(getId(rec))) {
          return makeRecord(rec);
        }
      }
      return null;
    }
  }

  abstract protected T makeRecord(S rec);

  abstract protected long getId(S rec);

  /**
   * Builds an instance from two functions instead of a named subclass; the active id set is
   * fetched from the record holder once, here. Because getId unboxes the function's Long, a null
   * id throws NullPointerException.
   */
  public static <K, V> AbstractNmeUnorderedRecordInList<K, V> create(final Function<V, K> makeRecord, final Function<V, Long> getId, INmeUnorderedInList<V> inL, INmeExtRecordHolder<? extends INmeBatchRecordBase> recordHolder, DisposableHolder disposableHolder) throws NmeException {
    return new AbstractNmeUnorderedRecordInList<K, V>(inL, recordHolder.getActiveIdList(), disposableHolder) {

      @Override
      protected K makeRecord(V rec) {
        return makeRecord.apply(rec);
      }

      @Override
      protected long getId(V rec) {
        return getId.apply(rec);
      }
      
    };
  }
}
