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
 * Read access to one master entity, plus temporary records that live only inside the online
 * transaction.
 */
public interface INmeMasterAccessor extends INmeOnlineAccessor<INmeMutableMasterRecord>, INmeCountableAccessor {
    /**
     * Same behaviour of {@link #findMasterRecords(NmeSearchParameters, long, int, NmeOrderDefinition)} but includes overrides
     *
     * @param searchParameters parameters for search
     * @param offset           offset for results
     * @param limit            maximum number of results
     * @param orderDefinition  ordering of results
     * @return collection of master records that match parameters
     */
    Collection<INmeMasterRecord> findRecordsIncludingOverrides(NmeSearchParameters searchParameters, long offset, int limit, NmeOrderDefinition orderDefinition) throws NmeException;

    /**
     * Returns an iterable of records matching criteria.
     * <p>
     * By default there is no order specified. At the end of iteration you have to call {@link INmeDisposableIterable#dispose()} method.
     *
     * @param searchParameters search criteria
     * @param columnNames      columns well loaded in records. Or null if you need all
     * @return iterable of master records. Iterator of resulting iterable can be only iterated forward.
     */
    INmeDisposableIterable<INmeMasterRecord> find(NmeSearchParameters searchParameters, Collection<String> columnNames, NmeOrderDefinition orderDefinition) throws NmeException;

    /**
     * @param sourceSystem origin of instance {@link INmeInstanceRecord} record
     * @param originId     id of instance {@link INmeInstanceRecord} record
     * @return master record or null if not present
     */
    INmeMasterRecord getMasterForSourceId(INmeOriginId sourceSystem, final String originId) throws NmeException;

    /**
     * Returns first record matching criteria.
     *
     * @param searchParameters parameters for search
     * @return first master record that matches parameters
     */
    INmeMasterRecord findFirst(NmeSearchParameters searchParameters) throws NmeException;

    /**
     * Returns first record matching criteria.
     *
     * @param searchParameters parameters for search
     * @param applyFilter      whether default filter for master entity should be applied
     * @return first master record that matches parameters
     */
    INmeMasterRecord findFirst(NmeSearchParameters searchParameters, boolean applyFilter) throws NmeException;

    /**
     * Returns collection of master records that match given condition.
     *
     * @param searchParameters parameters for search
     * @param offset           offset for results
     * @param limit            maximum number of results
     * @return collection of master records that match parameters
     */
    Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters searchParameters, long offset, int limit) throws NmeException;

    /**
     * Returns collection of master records that match given condition.
     *
     * @param searchParameters parameters for search
     * @param offset           offset for results
     * @param limit            maximum number of results
     * @param orderDefinition  ordering of results
     * @return collection of master records that match parameters
     */
    Collection<INmeMasterRecord> findMasterRecords(NmeSearchParameters searchParameters, long offset, int limit, NmeOrderDefinition orderDefinition) throws NmeException;

    /**
     * Creates a transient in list that can be used in matching operation.
     *
     * @param name    label that will be used with matching operations. Null if no columns should be available.
     * @param values  list of values
     * @param columns available columns. Null if no columns should be available.
     * @return in list
     */
    INmeUnorderedInList<Map<String, Object>> createUnorderedInList(String name, SearchScope values, Collection<String> columns) throws NmeException;

    /**
     * Creates a transient in list that can be used in matching operation. Has all columns available.
     *
     * @param name   label that will be used with matching operations. Null if no columns should be available.
     * @param values list of values
     * @return in list
     */
    INmeUnorderedInList<INmeMasterRecord> createUnorderedInList(String name, SearchScope values) throws NmeException;

    /**
     * Creates new record that will be temporary and will be accessible via {@link #getTemporaryRecords()}
     *
     * @return new temporary master record
     */
    INmeMutableMasterRecord createTemporaryRecord() throws NmeException;

    /**
     * Narrows the element type to mutable master records.
     */
    @Override
    Collection<INmeMutableMasterRecord> getTemporaryRecords();

    /**
     * Clears all temporary records
     */
    void clearTemporaryRecords();
}
