/*
 * Record lookup contract for one entity: by id, by filter with optional totals, as a count, or as
 * a disposable iterable, each scoped by a security provider. The two default overloads pass a
 * fresh empty column list to the full methods.
 */
package com.garnolor.nme.core.mda.api;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.ArrayList;
import java.util.Collection;

public interface IMdmEntityServiceApi {
    Collection<INmeCustomActions.INmeCustomAction> getCustomActions();

    /**
     * Passes a new empty ArrayList rather than null, so implementations always receive a non-null
     * column collection from this overload.
     */
    default INmeRecordBase findRecordById(long recordId, IMdmSecurityProvider securityProvider, boolean loadOverrides) {
        return findRecordById(recordId, new ArrayList<>(), securityProvider, loadOverrides);
    }

    INmeRecordBase findRecordById(long recordId, Collection<? extends INmeColumnBase> columns, IMdmSecurityProvider securityProvider, boolean loadOverrides);

    default IMdmFindResult findRecords(IMdmEntityFilter filter, IMdmSecurityProvider securityProvider, boolean includeTotalCount) {
        return findRecords(filter, new ArrayList<>(), securityProvider, includeTotalCount);
    }

    IMdmFindResult findRecords(IMdmEntityFilter filter, Collection<IMdmFilterColumn> outputColumns, IMdmSecurityProvider securityProvider, boolean includeTotalCount);

    long countOfRecords(IMdmEntityFilter filter, IMdmSecurityProvider securityProvider);

    /**
     * Here columns are plain names rather than IMdmFilterColumn objects.
     */
    INmeDisposableIterable<? extends INmeRecordBase> getRecords(IMdmEntityFilter filter, Collection<String> columns, IMdmSecurityProvider securityConfiguration);
}
