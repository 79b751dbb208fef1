/*
 * Base for the entity service APIs that keeps the entity, engine and database type for its
 * subclasses. Each subclass supplies the accessor that a given transaction hands out for its kind
 * of entity. countOfRecords converts the filter, opens a transaction from the engine's data model,
 * counts through that accessor and closes the transaction when it returns. Engine exceptions are
 * rethrown wrapped in RuntimeException.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.mda.api.IMdmSecurityProvider;
import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.model.trans.INmeCountableAccessor;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.util.Collection;

public abstract class MdmEntityServiceAbstractApi<T extends INmeCountableAccessor> implements IMdmEntityServiceApi {
    protected final INmeEntityBase entity;
    protected final INmeEngine engine;
    protected final RdmExprDatabaseType dbType;

    public MdmEntityServiceAbstractApi(INmeEntityBase entity, INmeEngine engine, RdmExprDatabaseType dbType) {
        this.entity = entity;
        this.engine = engine;
        this.dbType = dbType;
    }

    /**
     * Callers here obtain the accessor from a transaction they opened and use it only while that
     * transaction stays open.
     */
    protected abstract T getDatasetAccessor(INmeOnlineTransaction transaction) throws NmeException;

    @Override
    public Collection<INmeCustomActions.INmeCustomAction> getCustomActions() {
        // The actions are looked up from the engine's data model on every call, not cached here.
        return engine.getDataModel().getCustomActions().getCustomActions(entity);
    }

    @Override
    public INmeRecordBase findRecordById(long id, Collection<? extends INmeColumnBase> columns, IMdmSecurityProvider securityProvider, boolean loadOverrides) {
        // Unsupported here; the instance API overrides it.
        throw new UnsupportedOperationException();
    }

    @Override
    public long countOfRecords(IMdmEntityFilter filter, IMdmSecurityProvider securityProvider) {
        NmeSearchParameters search = MdmFilterConverter.convertFilter(filter, securityProvider, entity, dbType);
        // A null converted search is answered with 0 before any transaction is opened.
        if (search == null) return 0;
        try (INmeOnlineTransaction transaction = engine.getDataModel().createTransaction();) {
            T datasetAccessor = getDatasetAccessor(transaction);
            return datasetAccessor.count(search, true);
        } catch (NmeException e) {
            throw new RuntimeException(e);
        }
    }
}
