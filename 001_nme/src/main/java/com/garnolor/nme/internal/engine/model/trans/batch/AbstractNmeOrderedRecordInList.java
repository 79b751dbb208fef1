package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeIdSet;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Iterator;

/**
 * Ordered in-list that fetches records from the database.
 *
 * @param <T> the type of the record this in-list may return
 */
public abstract class AbstractNmeOrderedRecordInList<T> implements INmeOrderedInList<T> {
	/** Holder this in-list is enlisted in. */
	private final DisposableHolder disposableHolder;
	/** Delegate. */
	private final INmeOrderedInList<INmeTableRecord> inL;
	/** IDs of active rows. */
	private final INmeIdSet.INmeIdSetQuery<Long> activeIdList;

	public AbstractNmeOrderedRecordInList(INmeOrderedInList<INmeTableRecord> inL,
			INmeIdSet.INmeIdSetQuery<Long> activeIdList, DisposableHolder disposableHolder) {
		this.inL = inL;
		this.activeIdList = activeIdList;
		this.disposableHolder = disposableHolder;
		// Enlisting here lets the holder dispose this in-list if the owner never does; dispose
		// unregisters it again.
		disposableHolder.enlist(this);
	}

	/**
	 * Create the record from database record. Each subclass shall instantiate its specific record class.
	 *
	 * @param rec record from database
	 * @return the record of the type T this in-list operates with
	 */
	protected abstract T makeRecord(INmeTableRecord rec);

	/**
	 * Add a new search request to the in-list. The type of the key depends on particular implementation but the LookupSet uses the records IDs (i.e. the type
	 * is Long).
	 *
	 * @param key the key to be added to the search
	 */
	@Override
	public void addRequest(Object key) throws NmeException {
		inL.addRequest(key);
	}

	/**
	 * Frees the in-list and all related resources.
	 *
	 * @throws NmeException when unable to free the resources
	 */
	@Override
	public void dispose() throws NmeException {
		// Disposes the id query together with the delegate, so the query must not be shared with
		// others who still use it.
		inL.dispose();
		activeIdList.dispose();
		disposableHolder.unregister(this);
	}

	/**
	 * Gets the list of search results accessor. The records are read lazily as needed but they are never stored in memory (so we do not loose them when
	 * closing the in-list such as it is needed for joins).
	 *
	 * @param loadOverrides when set to {@code true} load overrides to the record
	 * @return the accessor of the search result
	 * @throws NmeException on error
	 */
	@Override
	public INmeMatchedInList<T> getMatched(boolean loadOverrides) throws NmeException {
		return new MatchedList(inL.getMatched(loadOverrides));
	}

	/** {@inheritDoc} */
	@Override
	public long getRequestCount() {
		return inL.getRequestCount();
	}

	/**
	 * Get the list of unmatched records by the in-list. Use this to get the left records if you performed a left outer join by the in-list.
	 * <p>
	 * Note: the Iterable returned may be iterated only once and since then and have to discarded.
	 *
	 * @return the list of unmatched records
	 * @throws NmeException on error
	 */
	@Override
	public Iterable<T> getUnmatched() throws NmeException {
		// Wraps a single iterator, so the returned iterable may be iterated only once.
		return new FilteredIterable(inL.getUnmatched().iterator());
	}

	/**
	 * List of matched records.
	 *
	 */
	private class MatchedList implements INmeMatchedInList<T> {

		/** Delegate. */
		private final INmeMatchedInList<INmeTableRecord> matched;

		/**
		 * Constructor.
		 *
		 * @param matched {@link INmeMatchedInList} from database
		 */
		public MatchedList(INmeMatchedInList<INmeTableRecord> matched) {
			this.matched = matched;
		}

		/**
		 * Gets first record with the given key or null if it does not exist.
		 *
		 * @see com.garnolor.nme.core.model.batch.INmeInList.INmeMatchedInList#getFirstItem(long)
		 */
		@Override
		public T getFirstItem(long pos) throws NmeException {
			// Returns only the first record left after filtering, or null when every match is an
			// active id.
			Iterator iterator = getItems(pos).iterator();
			if (iterator.hasNext()) {
				T it = (T) iterator.next();
				return it;
			} else {
				return null;
			}
		}

		/**
		 * Gets all records with the given key, maybe empty if such records is not in the lookup set but some left may be returned as matched (in case of left
		 * outer join).
		 *
		 * @see com.garnolor.nme.core.model.batch.INmeInList.INmeMatchedInList#getItems(long)
		 */
		@Override
		public Iterable<T> getItems(long pos) throws NmeException {
			return new FilteredIterable(matched.getItems(pos).iterator());
		}

	}

	/**
	 * Lazy iterator that skips records whose IDs are in the active ID list.
	 *
	 */
	private class FilteredIterable extends AbstractLazyIterator<T> {

		/** Delegate. */
		private final Iterator<INmeTableRecord> delegate;

		/**
		 * Constructor.
		 *
		 * @param iterator iterator of table records from database
		 */
		public FilteredIterable(Iterator<INmeTableRecord> iterator) {
			this.delegate = iterator;
		}

		/**
		 * @see com.garnolor.dqc.commons.iterator.AbstractLazyIterator#loadNextElement()
		 */
		@Override
		protected T loadNextElement() {
			while (delegate.hasNext()) {
				INmeTableRecord rec = delegate.next();
				Long val = (Long) rec.getValue("id");
				// Rows whose ids are already in the active id list are skipped; a row with a null
				// id is kept unless contains(null) is true.
				if (!activeIdList.contains(val)) {
					return makeRecord(rec);
				}
			}
			// Null signals that the delegate is exhausted.
			return null;
		}

	}

}
