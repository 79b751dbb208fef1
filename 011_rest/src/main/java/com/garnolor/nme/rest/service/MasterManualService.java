/*
 * Turns one REST-supplied master record, with its nested related records, into insert, edit or
 * delete operations that run together as a single batch task. The three public write methods
 * differ only in the change code they pass to applyOperations. applyOperations builds the task
 * metadata, runs a load task whose prepare step walks the record tree through WriterBundle, and
 * maps the steward's processed records into the response. The recursion shares one transaction,
 * one steward and one negative id counter, so new records across the whole tree get distinct
 * temporary ids. The lookup helpers turn unknown views, entities and columns into NOT_FOUND
 * responses.
 */
package com.garnolor.nme.rest.service;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.exec.INmeTaskRunnable;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.exec.NmeTaskResult;
import com.garnolor.nme.core.exec.NmeTaskSource;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.internal.engine.manual.NmeSteward;
import com.garnolor.nme.internal.engine.services.handlers.ParentRecordInfo;
import com.garnolor.nme.rest.NmeRestRestartRecordProcessorProvider;
import com.garnolor.nme.rest.transport.MasterRecord;
import com.garnolor.nme.rest.transport.ProcessedRecordDTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;

public class MasterManualService {
    private final INmeExecutor executor;
    private final INmeEngine engine;
    private final INmeDataModel dataModel;

    /**
     * The executor and data model are read from the engine once here; the engine itself is kept so
     * security can be fetched inside each task.
     */
    public MasterManualService(INmeEngine engine) {
        this.executor = engine.getTaskExecutor();
        this.dataModel = engine.getDataModel();
        this.engine = engine;
    }

    /**
     * With "I", process never reads the record's own id: the root and every nested record get a
     * fresh negative temporary id instead.
     */
    public Map<String, Object> insertRecord(final String serviceName, final INmeServiceRequestInfo requestInfo, final INmeMasterEntity entityType, final MasterRecord record) throws NmeException {
        return applyOperations(serviceName, requestInfo, entityType, record, "I");
    }

    /**
     * With "U", nested related records are also edited with "U", so each of them needs its own id
     * or the request fails with BAD_REQUEST.
     */
    public Map<String, Object> editRecord(final String serviceName, final INmeServiceRequestInfo requestInfo, final INmeMasterEntity entityType, final MasterRecord record) throws NmeException {
        return applyOperations(serviceName, requestInfo, entityType, record, "U");
    }

    /**
     * With "D", process returns before converting attributes or visiting relationships, so only
     * the root record is deleted.
     */
    public Map<String, Object> deleteRecord(final String serviceName, final INmeServiceRequestInfo requestInfo, final INmeMasterEntity entityType, final MasterRecord record) throws NmeException {
        return applyOperations(serviceName, requestInfo, entityType, record, "D");
    }

    /**
     * The lookup is scoped to the given view, so an entity name valid in another view still gives
     * NOT_FOUND here.
     */
    public INmeMasterEntity getMasterEntityNameToEntityType(INmeMasterView view, String entityName) {
        INmeMasterEntity entity = view.getEntity(entityName);
        if (entity == null) {
            throw new ResponseException("Cannot find type " + entityName + " of view '" + view.getName() + "'", HttpStatus.NOT_FOUND);
        }
        return entity;
    }

    public INmeMasterView getMasterViewNameToView(String viewName) {
        INmeMasterView masterView = this.dataModel.getMasterModel().getMasterView(viewName);
        if (masterView == null) {
            throw new ResponseException("Cannot find view '" + viewName + "'", HttpStatus.NOT_FOUND);
        }
        return masterView;
    }


    /**
     * Wraps a null from getColumnByName in an empty Optional, so each caller picks its own error
     * through orElseThrow.
     */
    public static <T extends INmeEntityBase> BiFunction<T, String, Optional<INmeColumnBase>> getColumnNameToColumn() {
        return (entityType, columnName) -> Optional.ofNullable(entityType.getColumnByName(columnName));
    }

    /**
     * All writes for one request go into one batch transaction run by the executor. On OK the
     * first processed record goes into "records", in ascending key order. On FAILURE a client
     * error or a ResponseException is rethrown unchanged so its status is kept, and any other
     * error is wrapped. On ABORTED an execution exception is thrown.
     */
    private Map<String, Object> applyOperations(String serviceName, INmeServiceRequestInfo requestInfo, INmeMasterEntity entityType, MasterRecord record, String changeType) throws NmeException {

        Map<String, Object> output = new ListMap();

        // first, create task source and metadata
        NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
        tsrc.setAttribute("SERVICE_NAME", serviceName);

        NmeTaskMetadata nmd = new NmeTaskMetadata(serviceName, "service." + serviceName,
                NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");

        // then our output
        Map<Long, IProcessedRecordInfo> recordInfoMap = new TreeMap<>();
        // prepare fills recordInfoMap, which the switch below reads once invokeSync has returned.
        INmeTaskRunnable run = new NmeLoadTaskRunnableBase(dataModel, new NmeRestRestartRecordProcessorProvider()) {
            @Override
            protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                progress.createSubtask("Applying operations");
                // A single steward collects every add call from the whole record tree, and its
                // execute result is what the response reports.
                INmeSteward steward = NmeSteward.create(transaction);
                // decrementAndGet yields -1 first, so new records get -1, -2, -3 in visiting
                // order: the root first, then each child depth-first before its siblings.
                AtomicLong negativeIdCounter = new AtomicLong(0);
                try {
                    WriterBundle wb = new WriterBundle(entityType, transaction, MasterManualService.this.dataModel, steward, MasterManualService.this.engine.getSecurity(), requestInfo);
                    // A null parent marks the root record, so no foreign key column is filled in
                    // for it.
                    wb.process(record, changeType, null, negativeIdCounter);
                    Map<Long, IProcessedRecordInfo> res = steward.execute();
                    recordInfoMap.putAll(res);
                } finally {
                    // Runs even when process throws, for example on an unknown column or a missing
                    // record, so the subtask is always closed.
                    progress.taskFinished();
                }
            }
        };

        NmeTaskResult res = this.executor.invokeSync(nmd, run);
        switch (res.getResultCode()) {
            case OK:
                // if we have valid output, return it in the result
                output.put("result", "ok");
                // Takes the entry with the smallest key from the TreeMap; for keys -3, -2 and -1
                // that is the record stored under -3.
                output.put("records", mapToTransportProcessedRecord(recordInfoMap).get(0));
                break;
            case FAILURE:
                Throwable t = res.getException();
                // Client errors and ResponseExceptions are rethrown as they are so the HTTP status
                // they carry reaches the caller.
                if (t instanceof NmeClientErrorException)
                    throw (NmeClientErrorException) t;
                if (t instanceof ResponseException)
                    throw (ResponseException) t;
                throw new NmeException("Execution of " + serviceName + " service failed: " + ExceptionUtil.getExceptionMessage(t), t);
            case ABORTED:
                throw new NmeExecutionException("Service execution was aborted: " + ExceptionUtil.getExceptionMessage(res.getException()), new Object[]{res.getException()});
        }

        return output;
    }

    private List<ProcessedRecordDTO> mapToTransportProcessedRecord(final Map<Long, IProcessedRecordInfo> recordInfoMap) {
        return recordInfoMap.values().stream()
                .map(ProcessedRecordDTO::new)
                .collect(Collectors.toList());
    }

    /**
     * Fails on the first attribute name the entity lacks, with NOT_FOUND; each value is converted
     * by its column type's fromObject, and an empty attribute map gives an empty column map.
     */
    private static Map<INmeColumnBase, Object> convertNmeColumns(final Map<String, Object> attributes, final INmeMasterEntity entityType) {
        final Map<INmeColumnBase, Object> nmeColumns = new HashMap<>();
        for (final Map.Entry<String, Object> attribute : attributes.entrySet()) {
            INmeColumnBase column = getColumnNameToColumn().apply(entityType, attribute.getKey())
                    .orElseThrow(() -> createColumnNotFoundException(entityType.getName(), attribute.getKey()));
            nmeColumns.put(column, column.getType().fromObject(attribute.getValue()));
        }
        return nmeColumns;
    }

    private static ResponseException createColumnNotFoundException(final String typeName, final String columnName) {
        return new ResponseException("Cannot find column '" + columnName + "' of type '" + typeName + "'.", HttpStatus.NOT_FOUND);
    }

    /**
     * One bundle handles one record; each related record gets a new bundle for the child entity
     * that shares this bundle's transaction, steward, security and request info.
     */
    private class WriterBundle {
        /**
         * This set belongs to one bundle instance, and nested records are handled by fresh bundles
         * with their own sets.
         */
        private final Set<Long> knownKeys = new HashSet<>();
        private final INmeMasterEntity type;
        private final INmeBatchTransaction tran;
        private final INmeSteward steward;
        private final INmeDataModel model;
        private final INmeServiceRequestInfo requestInfo;
        private final INmeSecurity security;

        private WriterBundle(INmeMasterEntity type, INmeBatchTransaction tran, INmeDataModel model, INmeSteward steward, INmeSecurity security, INmeServiceRequestInfo requestInfo) {
            this.type = type;
            this.tran = tran;
            this.steward = steward;
            this.model = model;
            this.requestInfo = requestInfo;
            this.security = security;
        }

        private void process(final MasterRecord record, final String changeType, final ParentRecordInfo parent, AtomicLong negativeIdCounter) throws NmeException {
            Long recordId = record.getId();
            // Only "D" and "U" with a non-null id are checked against existing records; a null id
            // skips this check.
            if ((changeType.equals("D") || changeType.equals("U")) && recordId != null && !this.tran.getMasterAccessor(this.type).findRecord(recordId, SearchScope.EXISTING).isPresent()) {
                throw new RecordNotFoundException("Record of type {0} with id {1} does not exist", this.type.getName(), String.valueOf(recordId));
            }
            if (changeType.equals("D")) {
                this.steward.addDeleteMasterRecord(recordId, this.type);
                return;
            }
            // Attributes are converted before the parent key is set, so the parent id overwrites
            // any value the body gave for the same foreign key column.
            final Map<INmeColumnBase, Object> columns = convertNmeColumns(record.getAttributes(), this.type);

            if (parent != null) {
                // The child key column named by the relationship receives the parent's id; on
                // insert that is the parent's temporary id, for example -1 for a child of the
                // root.
                String foreignKey = parent.getRelationship().getChildKeyColumn();
                INmeColumnBase col = getColumnNameToColumn().apply(this.type, foreignKey)
                        .orElseThrow(() -> createColumnNotFoundException(this.type.getName(), foreignKey));
                columns.put(col, parent.getId());
            }

            if (changeType.equals("U")) {
                // This check comes after the existence lookup because that lookup skips null ids.
                if (recordId == null) {
                    throw new ResponseException("Missing id for record of type " + this.type.getName(), HttpStatus.BAD_REQUEST);
                }
                this.steward.addEditMasterRecord(recordId, columns, this.type);
                // The id is recorded after the edit is queued; a second use of it in this bundle
                // gives CONFLICT.
                checkDuplicity(recordId);
                processRelated(record, changeType, recordId, this.type, false, this.steward, negativeIdCounter);
            } else {
                // The new record is registered under its temporary id, and that same id is handed
                // to its children as their parent id.
                long parentId = negativeIdCounter.decrementAndGet();
                this.steward.addCreateMasterRecord(parentId, columns, this.type);
                checkDuplicity(parentId);
                processRelated(record, changeType, parentId, this.type, true, this.steward, negativeIdCounter);
            }
        }

        private void checkDuplicity(final long recordId) {
            if (!knownKeys.add(recordId)) {
                //id conflict
                throw new ResponseException("Duplicate input record with id " + recordId, HttpStatus.CONFLICT);
            }
        }

        /**
         * A null relationship map ends the recursion for this record. Each relationship name is
         * resolved on entityType, and an unknown name gives BAD_REQUEST. Every child record is
         * processed with the same change code, under the parent id and insert flag passed in.
         */
        private void processRelated(final MasterRecord record, final String changeType, final Long parentRecordId, final INmeMasterEntity entityType, final boolean isInsert, final INmeSteward steward, final AtomicLong negativeIdCounter) throws NmeException {
            if (record.getRelationships() == null) {
                return;
            }
            for (final Map.Entry<String, List<MasterRecord>> related : record.getRelationships().entrySet()) {
                INmeMasterRelationship relationship = entityType.getRelationshipByName(related.getKey());
                if (relationship == null) {
                    throw new ResponseException("Invalid relationship", HttpStatus.BAD_REQUEST);
                }
                INmeMasterEntity relType = relationship.getChild();
                for (final MasterRecord relRecord : related.getValue()) {
                    // A fresh ParentRecordInfo is made for each child, carrying the relationship,
                    // the parent id and whether the parent is being inserted.
                    final ParentRecordInfo parent = new ParentRecordInfo(relationship, parentRecordId, isInsert);
                    final WriterBundle wb = new WriterBundle(relType, this.tran, this.model, steward, this.security, this.requestInfo);
                    wb.process(relRecord, changeType, parent, negativeIdCounter);
                }
            }
        }
    }
}
