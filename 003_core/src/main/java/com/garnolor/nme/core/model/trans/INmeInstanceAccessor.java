package com.garnolor.nme.core.model.trans;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Collection;
import java.util.Map;

/**
 * Read access to one instance entity, plus temporary records that live only inside the online
 * transaction.
 */
public interface INmeInstanceAccessor extends INmeOnlineAccessor<INmeMutableInstanceRecord>, INmeCountableAccessor {

    /**
     * Same behaviour of {@link #findInstanceRecords(NmeSearchParameters, long, int, NmeOrderDefinition)} but includes overrides
     *
     * @param searchParameters parameters for search
     * @param offset           offset for results
     * @param limit            maximum number of results
     * @param orderDefinition  ordering of results
     * @return collection if instance records that match parameters
     */
    Collection<INmeInstanceRecord> findRecordsIncludingOverrides(NmeSearchParameters searchParameters, long offset, int limit, NmeOrderDefinition orderDefinition)
            throws NmeException;

    /**
     * Returns an iterable of records matching criteria.
     * <p>
     * By default there is no order specified. At the end of iteration you have to call {@link INmeDisposableIterable#dispose()} method.
     *
     * @param searchParameters search criteria
     * @param columnNames      columns well loaded in records. Or null if you need all
     * @return iterable of instance records. Iterator of resulting iterable can be only iterated forward.
     */
    INmeDisposableIterable<INmeInstanceRecord> find(NmeSearchParameters searchParameters, Collection<String> columnNames, NmeOrderDefinition orderDefinition) throws NmeException;

    /**
     * Returns total number of records
     *
     * @param searchParameters       parameters for search
     * @param includeNaturalOverride whether overrides from natural override should be included
     * @return total number of records
     */
    @Override
    long count(NmeSearchParameters searchParameters, boolean includeNaturalOverride) throws NmeException;

    /**
     * Returns first record matching criteria.
     *
     * @param searchParameters parameters for search
     * @return first instance records that match parameters
     */
    INmeInstanceRecord findFirst(NmeSearchParameters searchParameters) throws NmeException;

    /**
     * Returns first record matching criteria
     *
     * @param searchParameters parameters for search
     * @param applyFilter      whether default filter for instance entity should be applied
     * @return first instance records that match parameters
     */
    INmeInstanceRecord findFirst(NmeSearchParameters searchParameters, boolean applyFilter) throws NmeException;

    /**
     * Returns collection of instance records that match given condition. Records come ordered by origin id and id. Master records aren't included unless their origin id matches
     * criteria too.
     *
     * @param searchParameters parameters for search
     * @param offset           offset for results
     * @param limit            maximum number of results
     * @return collection if instance records that match parameters
     */
    Collection<INmeInstanceRecord> findInstanceRecords(NmeSearchParameters searchParameters, long offset, int limit) throws NmeException;

    /**
     * Returns collection of instance records that match given condition. Master records aren't included unless their origin id matches criteria too.
     *
     * @param searchParameters parameters for search
     * @param offset           offset for results
     * @param limit            maximum number of results
     * @param orderDefinition  ordering of results
     * @return collection if instance records that match parameters
     */
    Collection<INmeInstanceRecord> findInstanceRecords(NmeSearchParameters searchParameters, long offset, int limit, NmeOrderDefinition orderDefinition) throws NmeException;

    /**
     * Creates a transient in list that can be used in matching operation.
     *
     * @param columnName label that will be used with matching operations. Null if no columns should be available.
     * @param values     list of values
     * @param columns    available columns. Null if no columns should be available.
     * @return in list
     */
    INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String columnName, SearchScope values, Collection<String> columns) throws NmeException;

    /**
     * Creates a transient in list that can be used in matching operation. Has all columns available.
     *
     * @param columnName label that will be used with matching operations. Null if no columns should be available.
     * @param values     list of values
     * @return in list
     */
    INmeUnorderedInList<INmeInstanceRecord> createUnorderedInList(String columnName, SearchScope values) throws NmeException;

    /**
     * Creates new record that will be temporary and will be accessible via {@link #getTemporaryRecords()}
     *
     * @param originId origin of the record
     * @return new temporary instance record
     */
    INmeMutableInstanceRecord createTemporaryRecord(INmeOriginId originId) throws NmeException;

    /**
     * Creates new record with given id that will be temporary and will be accessible via {@link #getTemporaryRecords()}
     *
     * @param originId origin of the record
     * @param id       id of record
     * @return new temporary instance record
     */
    INmeMutableInstanceRecord createTemporaryRecord(INmeOriginId originId, long id) throws NmeException;

    /**
     * Clears all temporary records
     */
    void clearTemporaryRecords();

}
