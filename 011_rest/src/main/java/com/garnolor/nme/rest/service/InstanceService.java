/*
 * Serves REST requests on instance entities: lookup of entities and source systems, secured
 * searches, and writes of record trees. Searches take a map of column names to one value or a list
 * of values and build search parameters from it. updateExecute runs a write as a synchronous task
 * on the engine's task executor. Inside that task, prepareRecord hands the input to a
 * WriterBundle, the helper for one entity type, which creates or updates records, follows nested
 * relationships and queues changed records on its writer. All bundles of one call share a map
 * keyed by entity type and are closed together when the whole tree is processed.
 */
package com.garnolor.nme.rest.service;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.security.NmeSecurityException;
import com.garnolor.nme.internal.engine.batch.load.BatchLoadTransactionWrapper;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.rest.NmeRestRequestInfo;
import com.garnolor.nme.rest.NmeRestRestartRecordProcessorProvider;
import com.garnolor.nme.rest.NmeRestUtil;
import com.garnolor.nme.rest.logging.LoggingContext;
import com.garnolor.nme.rest.transport.InstanceRecord;
import com.garnolor.nme.rest.transport.ProcessedRecordDTO;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class InstanceService {

    private static final String NAME_TIMESTAMP = "source_timestamp";

    private final INmeEngine engine;
    private final LoggingContext loggingContext;

    @Autowired
    public InstanceService(INmeEngine engine, LoggingContext loggingContext) {
        this.engine = engine;
        this.loggingContext = loggingContext;
    }

    public Collection<INmeInstanceEntity> getInstanceEntities() {
        return engine.getDataModel().getInstanceLayer().getEntities();
    }

    public INmeOnlineTransaction createTransaction(IIdentity identity) throws NmeException {
        // The plain data model transaction is wrapped by the security layer with the caller's
        // identity before it is returned.
        return engine.getSecurity().secureTransaction(engine.getDataModel().createTransaction(), new NmeRestRequestInfo(identity));
    }

    public Optional<INmeInstanceRecord> findRecord(INmeInstanceEntity entity, NmeSearchParameters search, INmeOnlineTransaction transaction) throws NmeException {
        INmeInstanceAccessor acc = transaction.getInstanceAccessor(entity);
        INmeInstanceRecord rec = acc.findFirst(search);
        // findFirst may return null, which is turned into an empty Optional.
        return Optional.ofNullable(rec);
    }

    public Collection<INmeInstanceRecord> findRecords(INmeInstanceEntity entity, Map<String, ?> search,
                                                      long start, int count, NmeOrderDefinition orderBy,
                                                      IIdentity identity, INmeOnlineTransaction transaction) throws NmeException {
        // Column names are checked against the security-filtered view of the entity, so a column
        // this identity cannot see is reported as unknown with status 400.
        INmeInstanceEntity securedType = engine.getSecurity().secureEntity(entity, identity);

        NmeSearchParameters convertedSearch = new NmeSearchParameters();

        for (Map.Entry<String, ?> searchEntry : search.entrySet()) {
            String name = searchEntry.getKey();
            INmeInstanceColumn column = securedType.getColumnByName(name);

            if (column == null) throw new ResponseException("Cannot find column '" + name + "'", HttpStatus.BAD_REQUEST);

            // several values for one column are combined with OR
            if (searchEntry.getValue() instanceof List) {
                List<?> listValue = (List) searchEntry.getValue();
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

        return transaction.getInstanceAccessor(entity).findInstanceRecords(convertedSearch, start, count, orderBy);
    }

    public INmeInstanceEntity findEntity(String name) {
        INmeInstanceEntity type = engine.getDataModel().getInstanceLayer().getEntity(name);
        if (type == null) {
            // Thrown as a ResponseException so the web layer answers 404.
            throw new ResponseException("Cannot find entity " + name, HttpStatus.NOT_FOUND);
        }
        return type;
    }

    public INmeInstanceEntity secureEntity(INmeInstanceEntity entity, IIdentity identity) {
        return engine.getSecurity().secureEntity(entity, identity);
    }

    public Collection<INmeSourceSystem> getSourceSystems() {
        return engine.getDataModel().getInstanceLayer().getSourceSystems();
    }

    public Optional<INmeSourceSystem> getSourceSystemByName(String name) {
        return Optional.ofNullable(engine.getDataModel().getInstanceLayer().getSourceSystemByName(name));
    }

    public void actionReadType(INmeServiceRequestInfo requestInfo, INmeInstanceEntity entity) throws NmeSecurityException {
        engine.getSecurity().actionReadEntity(requestInfo, entity);
    }

    public ProcessedRecordDTO updateExecute(INmeInstanceEntity entity, InstanceRecord input, boolean isDelete, IIdentity identity, MultiHashMap<String, String> requestParams) throws NmeException {
        // A null API name counts as empty before lowercasing, e.g. name "Party" with operation
        // "Upsert" gives "partyUpsert", used as task prefix and SERVICE_NAME attribute.
        String apiPrefix = Optional.ofNullable(loggingContext.getApiName()).orElse("").toLowerCase() + loggingContext.getApiOperation();
        String apiTitle = loggingContext.getApiName() + " " + loggingContext.getApiOperation();
        NmeTaskSource taskSource = new NmeTaskSource("service_call", identity);
        taskSource.setAttribute("SERVICE_NAME", apiPrefix);
        NmeTaskMetadata metadata = new NmeTaskMetadata(apiTitle, apiPrefix, NmeTaskMetadata.NmeTaskType.RW_WS, taskSource, "CONSOLIDATION");
        // holds the result produced inside the task
        ProcessedRecordDTO[] processedRecord = new ProcessedRecordDTO[1];
        INmeTaskRunnable run = new NmeLoadTaskRunnableBase(engine.getDataModel(), new NmeRestRestartRecordProcessorProvider()) {

            @Override
            protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                // Request parameters are copied into the task context before any record is
                // processed, so processing steps can read them.
                setQueryParameters(requestParams, ctx);
                BatchLoadTransactionWrapper batchTransaction = new BatchLoadTransactionWrapper(transaction);
                processedRecord[0] = prepareRecord(batchTransaction, entity, input, isDelete, identity);
            }
        };
        // invokeSync blocks until the task ends, so processedRecord[0] is already set when the
        // result code is OK.
        NmeTaskResult result = engine.getTaskExecutor().invokeSync(metadata, run);
        switch (result.getResultCode()) {
            case OK:
                return processedRecord[0];
            case FAILURE:
            case ABORTED:
                Throwable throwable = result.getException();
                // A ResponseException from inside the task is rethrown as is so its HTTP status
                // reaches the client; other failures are wrapped with their message.
                if (throwable instanceof ResponseException) {
                    throw (ResponseException) throwable;
                }
                throw new NmeException("Upsert failed: " + ExceptionUtil.getExceptionMessage(throwable), throwable);
            default:
                throw new ResponseException("Unknown state", HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private void setQueryParameters(MultiHashMap<String, String> params, INmeTaskExecutionContext taskCtx) {
        // A null parameter map simply leaves the task context unchanged.
        if (params == null) return;

        // entries() yields each key-value pair, so a key with several values is passed to the
        // context once for each value.
        for (Map.Entry<String, String> param : params.entries()) {
            taskCtx.setPropperty(param.getKey(), param.getValue());
        }
    }

    private ProcessedRecordDTO prepareRecord(INmeBatchTransaction transaction, INmeInstanceEntity entity, InstanceRecord input, boolean isDelete, IIdentity identity) throws NmeException {
        // Shared by every bundle created while processing this record tree, so each entity type
        // gets exactly one writer and one uniqueness set.
        Map<INmeInstanceEntity, WriterBundle> allWriters = new HashMap<>();

        WriterBundle mainWriter = new WriterBundle(allWriters, entity, transaction, engine.getSecurity(), identity);
        allWriters.put(entity, mainWriter);
        ProcessedRecordDTO pr = mainWriter.process(input, isDelete);

        // Writers of child entity types are added during processing, so closing happens only after
        // the whole tree has been handled.
        for (WriterBundle w : allWriters.values()) {
            w.close();
        }

        return pr;
    }

    /**
     * Handles records of one entity type: checks write rights, finds or creates records, and
     * queues changed ones on its writer. It creates bundles for child types in the shared map on
     * first use.
     */
    private static class WriterBundle {
        private final Map<INmeInstanceEntity, WriterBundle> allWriters;
        private final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer;
        private final INmeBatchInstanceAccessor acc;
        /**
         * Holds origin:source_id keys already seen in this request for this entity type, used by
         * checkRecordUnique.
         */
        private final Set<String> knownKeys = new HashSet<>();
        private final INmeInstanceEntity entity;
        private final INmeBatchTransaction tran;
        private final INmeSecurity security;
        private final INmeSecurity.INmeSecurityWriteSession securityWriteSession;
        private final IIdentity identity;

        private WriterBundle(Map<INmeInstanceEntity, WriterBundle> allWriters, INmeInstanceEntity entity, INmeBatchTransaction tran, INmeSecurity security, IIdentity identity) throws NmeException {
            this.allWriters = allWriters;
            // The write session is obtained before the accessor and writer, so an identity without
            // write rights fails before any writer is opened.
            this.securityWriteSession = security.actionWriteEntity(new NmeRestRequestInfo(identity), entity);
            this.entity = entity;
            this.security = security;
            this.identity = identity;
            this.tran = tran;
            this.acc = tran.getInstanceAccessor(entity);
            this.writer = acc.getRecordHolder().openWriter();
        }

        public ProcessedRecordDTO process(InstanceRecord input, boolean isDelete) throws NmeException {
            Long id = input.getId();
            // The origin name is resolved first, so an unknown origin is rejected with 400 even
            // when the record is identified by id.
            INmeOriginId originId = getOriginId(input);
            String sourceId = input.getSourceId();

            boolean hasSourceId = originId != null && sourceId != null;
            boolean hasId = id != null;

            // A record needs either an id or both origin and source_id; an origin without
            // source_id counts as absent here.
            if (id == null && (originId == null || sourceId == null)) {
                throw new ResponseException("Missing 'id' or 'origin' with 'source_id'", HttpStatus.BAD_REQUEST);
            }

            if (hasId && hasSourceId) {
                throw new ResponseException("Input record has 'id' as well as 'origin' and 'source_id'", HttpStatus.BAD_REQUEST);
            }

            // Deletes may omit attributes, because only inserts and updates read them.
            if (!isDelete && input.getAttributes() == null) {
                throw new ResponseException("Input record is missing attributes", HttpStatus.BAD_REQUEST);
            }

            Date sourceTimestamp = getSourceTimestamp(input);
            Optional<INmeBatchInstanceRecord> rec;
            // Lookups use SearchScope.ALL so that deleted and inactive records are found and can
            // be revived below.
            if (hasSourceId) {
                rec = acc.findRecord(sourceId, originId, SearchScope.ALL);
            } else {
                rec = acc.findRecord(id, SearchScope.ALL);
            }

            ProcessedRecordDTO pr = null;
            if (!rec.isPresent()) {
                // An id must refer to an existing record, while an unknown origin and source_id
                // pair leads to an insert.
                if (hasId) {
                    throw new ResponseException("Record with given 'id' = " + id + " does not exist", HttpStatus.BAD_REQUEST);
                }
                pr = processInsert(input, originId, sourceTimestamp, isDelete);
            } else {
                pr = processUpsert(input, rec.get(), sourceTimestamp, isDelete);
            }

            // Children are processed after their parent, with the same delete flag, and attached
            // to the parent's result.
            if (input.getRelationships() != null) {
                processRelated(input.getRelationships(), isDelete, pr);
            }
            return pr;
        }

        private INmeOriginId getOriginId(InstanceRecord input) {
            String origin = input.getOrigin();
            if (origin != null) {
                INmeOriginId originId = entity.getOriginIdByName(origin);
                if (originId == null) {
                    throw new ResponseException("Origin \"" + origin + "\" is not valid for " + entity.getName(), HttpStatus.BAD_REQUEST);
                }
                return originId;
            } else {
                return null;
            }
        }

        private Date getSourceTimestamp(InstanceRecord input) {
            try {
                // A value that cannot be parsed as an ISO date is reported as a 400 response.
                return NmeRestUtil.parseIsoDate(input.getSourceTimestamp());
            } catch (ParseException e) {
                throw new ResponseException("Invalid field source_timestamp", HttpStatus.BAD_REQUEST);
            }
        }

        // rejects a second occurrence of the same origin and source id within one request
        private void checkRecordUnique(INmeBatchInstanceRecord record) {
            String sourceId = (String) record.getValue("source_id");
            // The key joins the origin's numeric id and source id, e.g. origin 3 and source id
            // "A1" give "3:A1"; a second record with the same key gets a 400 response.
            String key = record.getOriginId().getNumericId() + ":" + sourceId;
            if (!knownKeys.add(key)) {
                throw new ResponseException("Duplicate input record for " + record.getOriginId().getName() + ", " + sourceId, HttpStatus.BAD_REQUEST);
            }
        }

        private ProcessedRecordDTO processInsert(InstanceRecord input, INmeOriginId originId, Date sourceTimestamp, boolean isDelete) throws NmeException {
            // Deleting a record that does not exist writes nothing and just echoes origin and
            // source id; such records skip the duplicate check.
            if (isDelete) {
                return new ProcessedRecordDTO(originId, input.getSourceId());
            }

            INmeBatchInstanceRecord record = acc.createNewRecord(originId, input.getSourceId());
            checkRecordUnique(record);

            // A new record gets its source timestamp before the data and the security check, and
            // is queued on the writer only after the check passes.
            record.checkAndUpdateSourceTimestamp(sourceTimestamp);
            updateData(record, input.getAttributes());
            securityWriteSession.actionWriteRecord(record);
            writer.addRecord(record);
            return new ProcessedRecordDTO(record);
        }

        private ProcessedRecordDTO processUpsert(InstanceRecord input, INmeBatchInstanceRecord record, Date sourceTimestamp, boolean isDelete) throws NmeException {
            checkRecordUnique(record);
            // When the timestamp check returns false, the record still goes through the security
            // check but is not changed or written.
            if (!record.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
                securityWriteSession.actionWriteRecord(record);
                return new ProcessedRecordDTO(record);
            }

            // A deleted record is undeleted first, so a delete request ends with an inactive
            // record rather than a removed one.
            if (record.isDeleted()) record.undelete();

            if (isDelete) {
                // Deactivation is written only for a record that is still active; an inactive one
                // is left untouched and skips the security check.
                if (record.isActive()) {
                    record.setActive(false);
                    securityWriteSession.actionWriteRecord(record);
                    writer.addRecord(record);
                }
            } else {
                if (!record.isActive()) {
                    record.setActive(true);
                }

                this.updateData(record, input.getAttributes());
                securityWriteSession.actionWriteRecord(record);
                // Only records whose values actually changed are queued, so an identical update
                // writes nothing.
                if (record.isDirty()) {
                    writer.addRecord(record);
                }
            }

            return new ProcessedRecordDTO(record);
        }

        private void processRelated(Map<String, List<InstanceRecord>> relationshipMap, boolean isDelete, ProcessedRecordDTO parentRecord) throws NmeException {
            for (Map.Entry<String, List<InstanceRecord>> relation : relationshipMap.entrySet()) {
                String relName = relation.getKey();

                INmeInstanceRelationship relationship = entity.getRelationshipByName(relName);
                if (relationship == null) {
                    throw new ResponseException("Invalid relationship " + relName, HttpStatus.BAD_REQUEST);
                }

                INmeInstanceEntity childType = relationship.getTargetEntity();
                // Bundles are reused per target entity type, so all children of the same type
                // share one writer and one duplicate-key set.
                WriterBundle wb = allWriters.get(childType);
                if (wb == null) {
                    wb = new WriterBundle(allWriters, childType, tran, this.security, this.identity);
                    allWriters.put(childType, wb);
                }

                List<InstanceRecord> relRecords = relation.getValue();
                for (InstanceRecord relRecord : relRecords) {
                    ProcessedRecordDTO pr = wb.process(relRecord, isDelete);
                    parentRecord.addRelatedRecord(relName, pr);
                }
            }
        }

        private void updateData(INmeBatchInstanceRecord record, Map<String, Object> input) {
            // Loops over every source column, not over the input keys: a column missing from the
            // input is set to null, and input keys that are not source columns are ignored. For
            // example, with source columns name and city, input {name: "X"} clears city.
            for (INmeInstanceColumn column : entity.getSourceColumns()) {
                String colName = column.getName();
                Object value = input.get(colName);
                if (value == null) {
                    record.setValue(colName, null);
                } else {
                    record.setValue(colName, column.getType().fromObject(value));
                }
            }
        }

        /**
         * Called by prepareRecord once the whole record tree is processed.
         */
        public void close() throws NmeException {
            writer.close();
        }
    }
}
