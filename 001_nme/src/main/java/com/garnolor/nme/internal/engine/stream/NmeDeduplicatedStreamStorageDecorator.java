/*
 * Presents a read-only record storage whose reader yields each record once per key, with records
 * that share a key merged into one. createReader wraps the decorated storage's reader in a
 * single-use Iterable. Its iterator copies every record into memory and finds which keys repeat,
 * then merges each repeated key through resolveDuplicate. Iteration first returns the records
 * whose key occurs once, in source order, and then the merged records. reset, dispose and getSize
 * are passed straight to the decorated storage.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 *  The object adds deduplication logic to provided decorated storage. Decorated storage
 *  have to be read-only. Objects cannot be added after decoration is already set up.
 *
 * @param <KEY_TYPE> type of key
 * @param <VALUE_TYPE> type of value to store
 */
public class NmeDeduplicatedStreamStorageDecorator<KEY_TYPE, VALUE_TYPE> implements INmeRecordStorage<VALUE_TYPE> {

    /**
     * Decorated storage; it supplies the records and receives reset, dispose and getSize calls.
     */
    private final INmeRecordStorage<VALUE_TYPE> storage;
    /**
     * Maps a record to the key used for duplicate detection; keys are compared through a HashSet
     * and a HashMap, so they need consistent equals and hashCode.
     */
    private final Function<VALUE_TYPE, KEY_TYPE> getKey;
    /**
     * Merges the value resolved so far for a key with the next record that has that key; on the
     * first record of a key the first argument is null.
     */
    private final BiFunction<VALUE_TYPE, VALUE_TYPE, VALUE_TYPE> resolveDuplicate;


    public NmeDeduplicatedStreamStorageDecorator(
            INmeRecordStorage<VALUE_TYPE> storage,
            Function<VALUE_TYPE, KEY_TYPE> getKey,
            BiFunction<VALUE_TYPE, VALUE_TYPE, VALUE_TYPE> resolveDuplicate
    ){
        this.storage = storage;
        this.getKey = getKey;
        this.resolveDuplicate = resolveDuplicate;
    }


    @Override
    public void addRecord(VALUE_TYPE rec) {
        // Records cannot be added through the decorator; they have to be in the decorated storage
        // before a reader is created.
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<VALUE_TYPE> createReader() throws NmeException {
        // The decorated reader is fetched once here, and every iterator built from this Iterable
        // reads from it.
        Iterable<VALUE_TYPE> iterable = storage.createReader();
        return new Iterable<VALUE_TYPE>() {

            // Makes the returned Iterable single-use, because the iterator consumes the whole
            // decorated reader in its constructor.
            private boolean iteratorRetrieved = false;

            @Override
            public Iterator<VALUE_TYPE> iterator() {
                if (iteratorRetrieved) {
                    throw new IllegalStateException("Iterator has been already retrieved.");
                }
                iteratorRetrieved = true;
                // All reading and deduplication work happens inside this constructor call, not
                // lazily during iteration.
                return new NmeDeduplicateIteratorDecorator<>(iterable, getKey, resolveDuplicate);
            }
        };
    }


    @Override
    public void reset() throws NmeException {
        storage.reset();
    }

    @Override
    public void dispose() throws NmeException {
        storage.dispose();
    }

    @Override
    public long getSize() {
        return storage.getSize();
    }

    /**
     * Iterator decorator which provides deduplication implementation.
     *
     * @param <KEY_TYPE> type of key
     * @param <VALUE_TYPE> type of value
     */
    private class NmeDeduplicateIteratorDecorator<KEY_TYPE, VALUE_TYPE> implements Iterator<VALUE_TYPE> {

        /**
         * Iterator over the in-memory copy of all records; next skips records whose key is in
         * duplicateKeys.
         */
        private final Iterator<VALUE_TYPE> decoratedIterator;
        /**
         * Created on first need, once the copied records are exhausted, and then iterates the
         * merged duplicates.
         */
        private Iterator<VALUE_TYPE> dupIterator;
        private final Set<KEY_TYPE> duplicateKeys;
        private final List<VALUE_TYPE> solvedDuplicates;
        private final Function<VALUE_TYPE, KEY_TYPE> getKey;


        public NmeDeduplicateIteratorDecorator(
                Iterable<VALUE_TYPE> decoratedIterator,
                Function<VALUE_TYPE, KEY_TYPE> getKey,
                BiFunction<VALUE_TYPE, VALUE_TYPE, VALUE_TYPE> resolveDuplicate
        ) {

            // First pass: copy every record and collect keys seen more than once. For keys A, B,
            // A, C the set keys rejects the second A, so duplicates becomes {A}.
            List<VALUE_TYPE> allValues = new LinkedList<>();
            Set<KEY_TYPE> duplicates = new HashSet<>();
            Set<KEY_TYPE> keys = new HashSet<>();


            for(VALUE_TYPE item : decoratedIterator) {
                allValues.add(item);
                KEY_TYPE key = getKey.apply(item);
                boolean wasNewKey = keys.add(key);
                if (!wasNewKey) {
                    duplicates.add(key);
                }
            }

            // The full key set is only needed to find repeats, so it is emptied to free memory
            // before the copies are kept.
            keys.clear();
            this.duplicateKeys = Collections.unmodifiableSet(duplicates);
            this.decoratedIterator = allValues.iterator();
            if (!duplicateKeys.isEmpty()) {
                // Second pass over the copied records builds one merged record per duplicate key;
                // it is skipped when every key is unique.
                solvedDuplicates = this.deduplicate(allValues, getKey, resolveDuplicate);
            } else {
                solvedDuplicates = Collections.emptyList();
            }
            this.getKey = getKey;

        }

        public boolean hasDuplicates() {
            return !duplicateKeys.isEmpty();
        }

        @Override
        public boolean hasNext() {
            // Returns true while copied records remain, even when all of them are duplicates that
            // next will skip, and only then asks the merged-duplicates iterator.
            if (decoratedIterator.hasNext()) {
                return true;
            }
            this.ensureDupIterator();
            return dupIterator.hasNext();
        }

        @Override
        public VALUE_TYPE next() {

            // Skips records of duplicate keys; for A, B, A, C the calls return B, then C, then the
            // merged A.
            while (decoratedIterator.hasNext()) {
                VALUE_TYPE item = decoratedIterator.next();
                KEY_TYPE key = getKey.apply(item);
                if (!duplicateKeys.contains(key)) {
                    return item;
                }
            }

            this.ensureDupIterator();
            // When both iterators are exhausted this throws NoSuchElementException, as the list
            // iterator does.
            return dupIterator.next();

        }

        private void ensureDupIterator() {
            if (dupIterator == null) {
                dupIterator = solvedDuplicates.iterator();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Deduplication implementation. Method is called inside constructor so the method cannot be overridden.
         *
         * @param items items to deduplicate
         * @param getKey function used to provide key for duplicate detection
         * @param resolveDuplicate function used for deduplication.
         * @return one resolved item for each duplicate key
         */
        private List<VALUE_TYPE> deduplicate(
                Iterable<VALUE_TYPE> items,
                Function<VALUE_TYPE, KEY_TYPE> getKey,
                BiFunction<VALUE_TYPE, VALUE_TYPE, VALUE_TYPE> resolveDuplicate
        ) {

            // Holds the running merged value per duplicate key. The result is built from its
            // values, so merged records come out in hash-map order, not source order.
            Map<KEY_TYPE,VALUE_TYPE> uniquer =  new HashMap<>();

            for(VALUE_TYPE item : items){
                KEY_TYPE key = getKey.apply(item);
                if (duplicateKeys.contains(key)) {
                    // For records A1 and A2 of key A this stores resolveDuplicate(null, A1), then
                    // resolveDuplicate(that result, A2).
                    VALUE_TYPE resolvedItem = resolveDuplicate.apply(uniquer.get(key), item);
                    uniquer.put(key, resolvedItem);
                }

            }

            return new ArrayList<VALUE_TYPE>(uniquer.values());

        }

    }

}
