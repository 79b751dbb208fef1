/*
 * Groups the operations that master and instance accessors share: adding read locks by id,
 * reaching a record holder, creating a record storage, and building a full-column hasher and an
 * unordered in-list for record type T.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.SearchScope;

import java.util.Collection;
import java.util.Map;

public interface INmeBatchMasterOrInstanceAccessor<T extends INmeBatchRecordBase> {
    void addReadLock(long id) throws NmeException;
    INmeRecordHolder<T> getRecordHolder();//TODO remove for instances?
    //TODO use serializer to create storage, holder, tuples, etc?

    INmeRecordStorage<T> createStorage() throws NmeException;

    INmeHasher<Object, Map<String, Object>> createFullColumnHasher(String columnName, Collection<String> columnNames, SearchScope scope, Iterable<?> keyValues, boolean includeOrigination) throws NmeException;
    INmeUnorderedInList<T> createUnorderedDbInList(String columnName, SearchScope searchScope) throws NmeException;
}
