/*
 * Gives REST controllers read access to master data by wrapping the engine's security checks,
 * transactions and master model lookups. Identification is delegated to an IdentifyService built
 * over the same engine. findRecords turns a request's name-to-value search map into engine search
 * parameters, resolving each name against the entity as secured for the caller's identity. Callers
 * first obtain a secured online transaction from createTransaction, then pass it to findRecords or
 * findRecord.
 */
package com.garnolor.nme.rest.service;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.rest.NmeRestRequestInfo;
import com.garnolor.nme.rest.NmeRestUtil;
import com.garnolor.nme.rest.logging.LoggingContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class MasterService {

    private final IdentifyService identifyService;
    private final INmeEngine engine;
    private final LoggingContext loggingContext;

    @Autowired
    public MasterService(INmeEngine engine, LoggingContext loggingContext) {
        this.engine = engine;
        this.loggingContext = loggingContext;
        // The IdentifyService is built here from the injected engine rather than being injected
        // itself.
        this.identifyService = new IdentifyService(engine);
    }

    public INmeIdentifyFirewall.INmeDqfIdentifyRequest identify(INmeMasterEntity entity, Map<String, Object> body, IIdentity identity) throws NmeException {
        return this.identifyService.identify(entity, body, identity);
    }

    public INmeOnlineTransaction createTransaction(IIdentity identity) throws NmeException {
        // A new data-model transaction is wrapped by engine security for the caller's identity, so
        // reads through it run under that identity.
        INmeOnlineTransaction transaction = this.engine.getSecurity().secureTransaction(this.engine.getDataModel().createTransaction(), new NmeRestRequestInfo(identity));
        return transaction;
    }

    /**
     * Names are resolved on the secured entity, so a column the identity cannot see gives
     * BAD_REQUEST. A one-element list becomes a plain parameter, a longer list becomes a nested OR
     * group, for example status ["A","B"] gives status A or status B, and an empty list adds no
     * condition for that name.
     */
    public Collection<INmeMasterRecord> findRecords(INmeMasterEntity entity, Map<String, ? extends Object> search, long offset, int count, NmeOrderDefinition orderBy, IIdentity identity, INmeOnlineTransaction transaction) throws NmeException {

        // first, convert parameters to NmeSearchParameters
        INmeMasterEntity securedType = this.engine.getSecurity().secureEntity(entity, identity);
        NmeSearchParameters convertedSearch = new NmeSearchParameters();
        for (Map.Entry<String, ? extends Object> searchEntry : search.entrySet()) {
            String name = searchEntry.getKey();
            INmeMasterColumn column = securedType.getColumnByName(name);
            if (column == null) {
                throw new ResponseException("Cannot find column '" + name + "'", HttpStatus.BAD_REQUEST);
            }

            if (searchEntry.getValue() instanceof List) {
                List<?> listValue = (List<?>) searchEntry.getValue();
                if (listValue.size() == 1) {
                    convertedSearch.addParameter(name, NmeRestUtil.processOneParamValue(listValue.get(0), column));
                } else if (listValue.size() > 1) {
                    NmeSearchParameters orParams = new NmeSearchParameters(NmeLogicalOperator.OR);
                    for (Object oneValue : listValue) {
                        orParams.addParameter(name, NmeRestUtil.processOneParamValue(oneValue, column));
                    }
                    convertedSearch.addParameter(orParams);
                }
            } else {
                convertedSearch.addParameter(name, NmeRestUtil.processOneParamValue(searchEntry.getValue(), column));
            }
        }

        // Records are read through the transaction's accessor for the entity as passed in, not for
        // securedType.
        INmeMasterAccessor acc = transaction.getMasterAccessor(entity);
        return acc.findMasterRecords(convertedSearch, offset, count, orderBy);
    }

    public Optional<INmeMasterRecord> findRecord(INmeMasterEntity entity, INmeMasterFinder finder, INmeOnlineTransaction transaction) throws NmeException {
        INmeMasterAccessor acc = transaction.getMasterAccessor(entity);
        // A finder that returns null gives an empty Optional rather than an error.
        return Optional.ofNullable(finder.apply(acc));
    }

    public INmeMasterEntity secureEntity(INmeMasterEntity entity, IIdentity identity) {
        return this.engine.getSecurity().secureEntity(entity, identity);
    }

    public void actionReadEntity(INmeServiceRequestInfo serviceRequestInfo, INmeMasterEntity entity) throws NmeSecurityException {
        this.engine.getSecurity().actionReadEntity(serviceRequestInfo, entity);
    }

    public Collection<INmeMasterView> getMasterViews() {
        return this.engine.getDataModel().getMasterModel().getMasterViews();
    }

    public Optional<INmeMasterView> findView(String viewName) {
        // An unknown view gives an empty Optional here, whereas
        // MasterManualService.getMasterViewNameToView throws NOT_FOUND.
        return Optional.ofNullable(this.engine.getDataModel().getMasterModel().getMasterView(viewName));
    }

    /**
     * Lets a caller choose how one record is located while still throwing NmeException, which
     * java.util.function.Function cannot declare.
     */
    @FunctionalInterface
    public interface INmeMasterFinder { //NOSONAR
        INmeMasterRecord apply(INmeMasterAccessor accessor) throws NmeException;
    }

}
