/*
 * Serves queries for instance-layer entities through the instance accessor, returning instance
 * records as they come from it rather than wrapped maps. Lookups by id and paged searches each
 * open and close their own transaction. getRecords hands its open transaction to
 * NmeClosingIterable for as long as iteration lasts. Paged searches and their counts pass the
 * converted search through NmeSearch.appendExisting and load records including overrides.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.mda.api.IMdmFindResult;
import com.garnolor.nme.core.mda.api.IMdmSecurityProvider;
import com.garnolor.nme.core.mda.api.MdmFindResultSimple;
import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.util.NmeSearch;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.stream.Collectors;

class MdmEntityServiceInstanceApi extends MdmEntityServiceAbstractApi<INmeInstanceAccessor> implements IMdmEntityServiceApi {
    public MdmEntityServiceInstanceApi(INmeEntityBase entity, INmeEngine engine, RdmExprDatabaseType dbType) {
        super(entity, engine, dbType);
    }

    @Override
    protected INmeInstanceAccessor getDatasetAccessor(INmeOnlineTransaction transaction) throws NmeException {
        // The inherited hook returns the instance accessor here, adapting the entity to
        // INmeInstanceEntity.
        return transaction.getInstanceAccessor(entity.adapt(INmeInstanceEntity.class));
    }

    @Override
    public INmeRecordBase findRecordById(long id, Collection<? extends INmeColumnBase> columns, IMdmSecurityProvider securityProvider, boolean loadOverrides) {
        try (INmeOnlineTransaction transaction = engine.getDataModel().createTransaction();) {
            NmeSearchParameters search = MdmFilterConverter.crateFindByIdSearch(id, securityProvider, entity);
            if (search == null) return null;
            INmeInstanceAccessor instanceAccessor = getDatasetAccessor(transaction);
            // Only the first match is returned, and loadOverrides is forwarded unchanged.
            return instanceAccessor.findFirst(search, loadOverrides);
        } catch (NmeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IMdmFindResult findRecords(IMdmEntityFilter filter, Collection<IMdmFilterColumn> columns, IMdmSecurityProvider securityProvider, boolean totalCount) {
        NmeSearchParameters search = MdmFilterConverter.convertFilter(filter, securityProvider, entity, dbType);
        if (search == null) return IMdmFindResult.EMPTY_RESULT;
        NmeOrderDefinition orderBy = MdmFilterConverter.convertOrder(filter, entity instanceof INmeOverridableEntity);
        try (INmeOnlineTransaction transaction = engine.getDataModel().createTransaction();) {
            INmeInstanceAccessor instanceAccessor = getDatasetAccessor(transaction);
            // appendExisting is applied separately to the count and to the page query, so both are
            // computed from the same extended search; -1 marks a count that was not requested.
            long countI = totalCount ? instanceAccessor.count(NmeSearch.appendExisting(search), true) : -1;
            // The filter's start and limit select the page, sorted by orderBy.
            Collection<INmeInstanceRecord> instanceRecords
                    = instanceAccessor.findRecordsIncludingOverrides(NmeSearch.appendExisting(search), filter.getStart(), filter.getLimit(), orderBy);
            return new MdmFindResultSimple(instanceRecords, countI);
        } catch (NmeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public INmeDisposableIterable<? extends INmeRecordBase> getRecords(IMdmEntityFilter filter,
                                                      Collection<String> filterColumns,
                                                      IMdmSecurityProvider securityProvider) {

        NmeSearchParameters search = MdmFilterConverter.convertFilter(filter, securityProvider, entity, dbType);
        // A null search yields null rather than an empty iterable.
        if (search == null) return null;
        // The caller's columns are copied into a new mutable list, so the additions below leave
        // the caller's collection untouched.
        Collection<String> columns = Lists.newLinkedList(filterColumns);
        NmeOrderDefinition orderBy = MdmFilterConverter.convertOrder(filter, entity instanceof INmeOverridableEntity);
        // Engine column names are appended after the requested ones, and duplicates are not
        // removed.
        columns.addAll(entity.getEngineColumns().stream().map(IMdmFilterColumn::getName).collect(Collectors.toList()));
        try {
            INmeOnlineTransaction transaction = engine.getDataModel().createTransaction();
            try {
                INmeInstanceAccessor instanceAccessor = getDatasetAccessor(transaction);
                // "id" is added only when absent, so the requested columns always include it.
                if (!columns.contains("id")) {
                    columns.add("id");
                }
                // Unlike findRecords, the search is passed without appendExisting, and only the
                // listed columns are requested.
                INmeDisposableIterable<INmeInstanceRecord> instanceRecords =
                        instanceAccessor.find(search, columns, orderBy);
                // Ownership of the transaction passes here; each iterator() call asks the same
                // instanceRecords for a new iterator.
                return new NmeClosingIterable<>(
                        transaction,
                        () -> instanceRecords.iterator(),
                        instanceRecords);
            } catch (NmeException e) {
                // Closed here because ownership has not yet passed to NmeClosingIterable; the
                // outer catch wraps the rethrown exception.
                transaction.close();
                throw e;
            }
        } catch (NmeException e) {
            throw new RuntimeException(e);
        }
    }
}
