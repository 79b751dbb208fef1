/*
 * Exposes the data quality firewall to callers as small callback-based services for instance
 * cleansing, master validation, merging and master identification. Each create method resolves the
 * entity from the engine's data model once and builds the matching firewall service, then returns
 * an object whose calls create a fresh firewall request per use. Cleanse and validate copy values
 * in through a column-name mapper, execute, and push the resulting column values out through a
 * consumer. Identify builds a record tree from the caller's values and caps how many matches it
 * returns.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.mda.INmeMdaValidationsService;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataQualityFirewall;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.trans.INmeMutableBaseRecord;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class NmeMdaValidationService implements INmeMdaValidationsService {

    /**
     * Source of the data model and firewall; every lookup in this class goes through it.
     */
    private final INmeEngine engine;

    public NmeMdaValidationService(INmeEngine engine) {
        this.engine = engine;
    }

    /**
     * Fills one request record with mapper values for each column of instanceType, runs the
     * cleanse, then reports every column of the record's own entity to columnNameValue. Values are
     * read back from the same record object after execute, so the consumer sees what the firewall
     * left in it. An NmeException is rethrown unchecked.
     */
    private void validate(INmeDataQualityFirewall.INmeDqfCleanseService cleanseService,
            Function<String, Object> mapper, 
            INmeInstanceEntity instanceType, 
            BiConsumer<String, Object> columnNameValue,
            String system) {
        INmeSourceSystem sourceSystem = getSourceSystem(system);
        INmeDataQualityFirewall.INmeDqfCleanseRequest request = null;
        try {
            // Requests are always created under IIdentity.GOD, not the caller's identity.
            request = cleanseService.createRequest(IIdentity.GOD);

            INmeMutableInstanceRecord requestRecord = request.createRecord(sourceSystem);

            for (INmeInstanceColumn col : instanceType.getColumns()) {
                String colName = col.getName();
                requestRecord.setValue(colName, mapper.apply(colName));
            }

            request.execute();

            INmeMutableInstanceRecord responseRecord = requestRecord;

            for (INmeInstanceColumn column : responseRecord.getEntity().getColumns()) {
                String columnName = column.getName();
                columnNameValue.accept(columnName, responseRecord.getValue(columnName));
            }
        } catch (NmeException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so a request that was created is always handed to
            // safeDispose.
            DisposableHolder.safeDispose(request);
        }
    }

    /**
     * Same flow as the instance overload, but for a master record with no source system.
     */
    private void validate(INmeDataQualityFirewall.INmeDqfValidateService cleanseService,
            Function<String, Object> mapper,
            INmeMasterEntity masterType,
            BiConsumer<String, Object> columnNameValue) {
        INmeDataQualityFirewall.INmeDqfValidateRequest request = null;
        try {
            request = cleanseService.createRequest(IIdentity.GOD);
            INmeMutableMasterRecord requestRecord = request.createRecord();
            for (INmeMasterColumn col : masterType.getColumns()) {
                String colName = col.getName();
                requestRecord.setValue(colName, mapper.apply(colName));
            }

            request.execute();

            INmeMutableMasterRecord responseRecord = requestRecord;

            for (INmeMasterColumn column : responseRecord.getEntity().getColumns()) {
                String columnName = column.getName();
                columnNameValue.accept(columnName, responseRecord.getValue(columnName));
            }
        } catch(NmeException e) {
            throw new RuntimeException(e);
        } finally {
            DisposableHolder.safeDispose(request);
        }
    }

    private INmeSourceSystem getSourceSystem(String system) {
        return engine.getDataModel().getInstanceLayer().getSourceSystemByName(system);
    }

    @Override
    public INmeMdaInstanceCleanseService createInstanceCleanseService(String instanceTypeName) {
        return new INmeMdaInstanceCleanseService() {
            // Built once when the anonymous service is created, so an unknown instance type fails
            // at creation with IllegalArgumentException, not on the first validate call.
            private INmeDataQualityFirewall.INmeDqfCleanseService dqfCleanseService = createInstanceValidationService(instanceTypeName);

            @Override
            public void validate(Function<String, Object> mapper,
                    INmeInstanceEntity instanceType, 
                    BiConsumer<String, Object> columnNameValue,
                    String system) {
                NmeMdaValidationService.this.validate(dqfCleanseService, mapper, instanceType, columnNameValue, system);
            }
        };
    }

    private INmeDataQualityFirewall.INmeDqfCleanseService createInstanceValidationService(String instanceTypeName) {
        INmeInstanceEntity instanceType = engine.getDataModel().getInstanceLayer().getEntity(instanceTypeName);
        if (instanceType == null)
            throw new IllegalArgumentException("Unknown instanceType '" + instanceTypeName + "'");

        return engine.getDataModel().getDataQualityFirewall().createCleanseService(instanceType);
    }

    private INmeDataQualityFirewall.INmeDqfValidateService createMasterValidateService(String masterViewName, String masterTypeName) {
        INmeMasterEntity masterType = getMasterType(masterViewName, masterTypeName);

        // A master type without a validate action yields null, which the master cleanse service
        // treats as nothing to validate.
        if (masterType.getValidateAction() == null) {
            return null;
        }

        return engine.getDataModel().getDataQualityFirewall().createValidateService(masterType);
    }

    @Override
    public INmeMdaMasterCleanseService createMasterCleanseService(String masterTypeName, String masterLayerName) {
        return new INmeMdaMasterCleanseService() {

            // Arguments are passed view first, matching createMasterValidateService's parameter
            // order.
            private INmeDataQualityFirewall.INmeDqfValidateService dqfValidateService = createMasterValidateService(masterLayerName, masterTypeName);

            @Override
            public void validate(Function<String, Object> mapper, INmeMasterEntity masterType,
                    BiConsumer<String, Object> columnNameValue) {
                // With no validate action, validate returns without calling the consumer at all.
                if (dqfValidateService != null) {
                    NmeMdaValidationService.this.validate(dqfValidateService, mapper, masterType, columnNameValue);
                }
            }
        };
    }

    @Override
    public INmeMdaMergingService createMergingService(String masterLayerName,
            String masterTypeName) {
        INmeMasterEntity masterType = getMasterType(masterLayerName, masterTypeName);
        INmeDataQualityFirewall.INmeDqfMergeService mergingService = engine.getDataModel().getDataQualityFirewall().createMergingService(masterType);

        // Each merge call creates its own request from the ids, survivor and identity, and returns
        // the request's execute result.
        return (survivor, ids, identity) -> {
            INmeDataQualityFirewall.INmeDqfMergeRequest request = mergingService.createRequest(ids, survivor, identity);
            return request.execute();
        };
    }

    /**
     * Resolves the view, then the entity within it, failing with a message that names whichever of
     * the two is missing.
     */
    private INmeMasterEntity getMasterType(String masterViewName, String masterTypeName) {
        INmeMasterView masterView = engine.getDataModel().getMasterModel().getMasterView(masterViewName);
        if (masterView == null) {
            throw new IllegalArgumentException("Unknown masterView '" + masterViewName + "'");
        }
        INmeMasterEntity masterType = masterView.getEntity(masterTypeName);
        if (masterType == null) {
            throw new IllegalArgumentException("Unknown masterType '" + masterTypeName + "' in masterView '" + masterViewName + "'");
        }
        return masterType;
    }

    @Override
    public INmeMdaIdentifyService createMasterIdentifyService(String masterTypeName, String masterViewName) {
        INmeMasterView masterView = engine.getModels().getDataModel().getMasterModel().getMasterView(masterViewName);
        // A type name that does not exist in the view fails here, when the service is created, not
        // when it is used.
        INmeMasterEntity masterType = Optional.ofNullable(masterView.getEntity(masterTypeName))
                .orElseThrow(() -> new IllegalArgumentException("MasterType is null."));
        INmeIdentifyFirewall.INmeDqfMasterIdentifyService masterIdentifyService = engine.getModels().getDataModel().getDataQualityFirewall()
                .createMasterIdentifyService(masterType);

        return (identifyValues, maxCount) -> {

            INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest request = masterIdentifyService.createRequest(IIdentity.GOD);
            // The returned record is not kept; building it registers it on the request.
            parseMasterRecord(identifyValues, request,masterView);

            INmeIdentifyFirewall.INmeDqfIdentifyResult<? extends INmeRecordBase> execute = request.execute();
            Iterator<? extends INmeRecordBase> retIt = execute.getRecords().iterator();

            // The iterator is drained immediately inside createIdentifyResult, while the request
            // results are still available.
            return createIdentifyResult(maxCount, retIt);
        };
    }

    /**
     * Recursively copies the caller's record into request records. A column absent from
     * getColumnValues stays unset, while a Value holding null sets null explicitly. Each nested
     * relationship record becomes its own request record, attached to its parent through the
     * relationship looked up by name on the parent's entity.
     */
    private INmeMutableMasterRecord parseMasterRecord(IIdentifyRecord identifyRecord, INmeIdentifyFirewall.INmeDqfMasterIdentifyRequest request, INmeMasterView masterView) throws NmeException {
        INmeMasterEntity entity = masterView.getEntity(identifyRecord.getEntityName());

        INmeMutableMasterRecord record = request.createRecord(entity);

        for (INmeColumnBase col : entity.getColumns()) {
            Value<Object> value = identifyRecord.getColumnValues().get(col.getName());
            if (value != null) {
                record.setValue(col.getName() ,value.getValue());
            }
        }

        for (IIdentifyRelationship relationship : identifyRecord.getRelationships()) {
            for (IIdentifyRecord relationshipRecord : relationship.getRecords()) {
                INmeMasterRelationship nmeRelationship = entity.getRelationshipByName(relationship.getRelName());
                record.addRelatedRecord(
                        nmeRelationship,
                        parseMasterRecord(relationshipRecord, request, masterView));
            }
        }
        return record;
    }

    /**
     * Counts every match but keeps only the first maxCount. For example, 5 matches with maxCount 3
     * give totalCount 5 and 3 records, and maxCount 0 keeps none. The HashSet also collapses
     * records that are equal.
     */
    private INmeMdaIdentifyServiceResult createIdentifyResult(int maxCount, Iterator<? extends INmeRecordBase> retIt) {
        return new INmeMdaIdentifyServiceResult() {
            Collection<INmeRecordBase> records = new HashSet<>();
            int count = 0;

            {
                // Runs in the instance initializer, so the iterator is consumed fully when the
                // result object is built.
                while (retIt.hasNext()) {
                    count++;
                    INmeRecordBase sameMasterRec = retIt.next();
                    if (count <= maxCount) { // do not add record when more results are found
                        records.add(sameMasterRec);
                    }
                }
            }

            @Override
            public int totalCount() {
                return count;
            }

            @Override
            public Collection<INmeRecordBase> getIdentifiedRecords() {
                return records;
            }
        };
    }
}
