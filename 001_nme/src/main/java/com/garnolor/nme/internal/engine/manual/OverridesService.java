/*
 * Reads and applies column overrides on instance and master records of a data model. Lookup
 * functions turn entity and column names into model objects wrapped in Optional, and the
 * overridable-column suppliers keep only the columns an entity marks as directly overrideable. The
 * getOverrides variants either load a record by id in a short-lived online transaction or use a
 * record the caller already holds. They then pass its getOverride method to buildOverrides, which
 * maps column names to override values. applyOverrides instead runs a steward operation as a
 * synchronous load task on the executor and turns failed or aborted results into exceptions.
 */
package com.garnolor.nme.internal.engine.manual;

import com.garnolor.dqc.commons.util.ExceptionUtil;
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
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.model.steward.INmeSteward;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.NmeOverrideValue;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.exec.NmeLoadTaskRunnableBase;
import com.garnolor.nme.internal.engine.services.handlers.rw.WsRestartRecordProcessorProvider;
import com.garnolor.nme.util.NmeSearch;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class OverridesService {
    private final INmeExecutor executor;
    private final INmeDataModel dataModel;

    public OverridesService(INmeExecutor executor, INmeDataModel dataModel) {
        this.executor = executor;
        this.dataModel = dataModel;
    }

    public Function<String, Optional<INmeInstanceEntity>> getInstanceEntityNameToEntityType() {
        // Yields an empty Optional when the instance layer returns null for the name.
        return entityName -> Optional.ofNullable(dataModel.getInstanceLayer().getEntity(entityName));
    }

    public BiFunction<String, String, Optional<INmeMasterEntity>> getMasterEntityNameToEntityType() {
        // Only the entity lookup result is wrapped in an Optional; the result of the master view
        // lookup is dereferenced directly.
        return (viewName, entityName) -> Optional
                .ofNullable(dataModel.getMasterModel().getMasterView(viewName).getEntity(entityName));
    }

    public <T extends INmeEntityBase> BiFunction<T, String, Optional<INmeColumnBase>> getColumnNameToColumn() {
        return (entityType, columnName) -> Optional.ofNullable(entityType.getColumnByName(columnName));
    }

    public Function<INmeInstanceEntity, Collection<INmeColumnBase>> getOverridableInstanceColumnsSupplier() {
        // The raw Collection cast presents the entity's columns as Collection<INmeColumnBase>.
        // Only columns for which isColumnDirectlyOverrideable(name) is true are kept, in the order
        // getColumns() gives them.
        return entityType -> (Collection) entityType.getColumns().stream()
                .filter(column -> entityType.isColumnDirectlyOverrideable(column.getName())).collect(Collectors.toList());
    }

    public Function<INmeMasterEntity, Collection<INmeColumnBase>> getOverridableMasterColumnsSupplier() {
        return entityType -> (Collection) entityType.getColumns().stream()
                .filter(column -> entityType.isColumnDirectlyOverrideable(column.getName())).collect(Collectors.toList());
    }

    /**
     * Throws NmeException when no record has the id; otherwise the result holds only those
     * requested columns that carry an override.
     */
    public Map<String, Object> getOverrides(long recordId, INmeInstanceEntity entityType,
                                            Collection<INmeColumnBase> requestedColumns) throws NmeException {
        // The lookup's transaction is already closed when buildOverrides reads overrides from the
        // returned record.
        INmeInstanceRecord instanceRecord = findInstanceRecordById(recordId, entityType)
                .orElseThrow(() -> createRecordNotFoundException(recordId, entityType));

        return buildOverrides(requestedColumns, instanceRecord::getOverride);
    }

    public Map<String, Object> getOverrides(long recordId, INmeMasterEntity entityType,
                                            Collection<INmeColumnBase> requestedColumns) throws NmeException {
        INmeMasterRecord masterRecord = findMasterRecordById(recordId, entityType)
                .orElseThrow(() -> createRecordNotFoundException(recordId, entityType));

        return buildOverrides(requestedColumns, masterRecord::getOverride);
    }

    public Map<String, Object> getOverrides(INmeInstanceRecord instanceRecord,
                                            Collection<INmeColumnBase> requestedColumns) {
        return buildOverrides(requestedColumns, instanceRecord::getOverride);
    }

    public Map<String, Object> getOverrides(INmeInstanceRecord instanceRecord, INmeInstanceEntity entityType) {
        // Uses every directly overrideable column of the entity instead of a caller-supplied list.
        Collection<INmeColumnBase> overridableColumns = getOverridableInstanceColumnsSupplier().apply(entityType);
        return buildOverrides(overridableColumns, instanceRecord::getOverride);
    }

    public Map<String, Object> getOverrides(INmeMasterRecord masterRecord, Collection<INmeColumnBase> requestedColumns) {
        return buildOverrides(requestedColumns, masterRecord::getOverride);
    }

    public Map<String, Object> getOverrides(INmeMasterRecord masterRecord, INmeMasterEntity entityType) {
        Collection<INmeColumnBase> overridableColumns = getOverridableMasterColumnsSupplier().apply(entityType);
        return buildOverrides(overridableColumns, masterRecord::getOverride);
    }

    /**
     * Blocks until the task ends. The value returned by stewardOperationFn is ignored, so the
     * operation must act on the steward it receives.
     */
    public void applyOverrides(String serviceName, INmeServiceRequestInfo requestInfo, Function<INmeSteward, INmeSteward> stewardOperationFn) throws NmeException {
        NmeTaskSource tsrc = new NmeTaskSource("service_call", requestInfo.getIdentity());
        tsrc.setAttribute("SERVICE_NAME", serviceName);
        // The task code is the service name with a "service." prefix, e.g. service "x" gives
        // "service.x".
        NmeTaskMetadata nmd = new NmeTaskMetadata(serviceName, "service." + serviceName, NmeTaskMetadata.NmeTaskType.RW_WS, tsrc, "CONSOLIDATION");
        Map<Long, IProcessedRecordInfo> recInfoList = new HashMap<>();
        INmeTaskRunnable run = new NmeLoadTaskRunnableBase(dataModel, new WsRestartRecordProcessorProvider(recInfoList)) {
            @Override
            protected void prepare(INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
                progress.createSubtask("Applying overrides");
                // A new steward is built on the task's batch transaction for each call.
                INmeSteward steward = NmeSteward.create(transaction);
                stewardOperationFn.apply(steward);
                // Runs the work that stewardOperationFn set up on the steward; it must come after
                // the operation has been applied.
                steward.execute();
            }
        };
        NmeTaskResult res = this.executor.invokeSync(nmd, run);
        // Any result code other than FAILURE or ABORTED returns normally.
        switch (res.getResultCode()) {
            case FAILURE:
                Throwable t = res.getException();
                // Client errors are rethrown unchanged so callers can still tell them apart. Any
                // other throwable is wrapped in an NmeException whose message names the service.
                if (t instanceof NmeClientErrorException) {
                    throw (NmeClientErrorException)t;
                }

                throw new NmeException("Execution of " + serviceName + " service failed: " + ExceptionUtil.getExceptionMessage(t), t);
            case ABORTED:
                // The abort cause is passed as an argument array rather than as a wrapped cause.
                throw new NmeExecutionException("Service execution was aborted: " + ExceptionUtil.getExceptionMessage(res.getException()), new Object[]{res.getException()});
            default:
        }
    }

    /**
     * Asks getOverride for each requested column name and skips columns that return null. The
     * LinkedHashMap keeps the requested order. Example: for columns a, b, c where only b has
     * override value 5, the result is {b=5}. An override whose value is null still gets an entry.
     */
    private Map<String, Object> buildOverrides(Collection<INmeColumnBase> requestedColumns, Function<String, NmeOverrideValue> getOverride) {
        Map<String, Object> overrides = new LinkedHashMap<>();
        for (INmeColumnBase requestedColumn : requestedColumns) {
            Optional<NmeOverrideValue> override = Optional.ofNullable(getOverride.apply(requestedColumn.getName()));
            override.ifPresent(nmeOverrideValue -> overrides.put(requestedColumn.getName(), nmeOverrideValue.getOverrideValue()));
        }
        return overrides;
    }

    public Optional<INmeInstanceRecord> findInstanceRecordById(long recordId, INmeInstanceEntity entityType) throws NmeException {
        // Each lookup opens its own online transaction, and the finally block closes it even when
        // the accessor or search throws.
        INmeOnlineTransaction transaction = dataModel.createTransaction();
        try {
            INmeInstanceAccessor acc = transaction.getInstanceAccessor(entityType);

            // Returns an empty Optional when findFirst returns null for the id.
            INmeInstanceRecord record = acc.findFirst(NmeSearch.byId(recordId), true);
            return Optional.ofNullable(record);
        } finally {
            transaction.close();
        }
    }

    public Optional<INmeMasterRecord> findMasterRecordById(long recordId, INmeMasterEntity entityType) throws NmeException {
        INmeOnlineTransaction transaction = dataModel.createTransaction();
        try {
            INmeMasterAccessor acc = transaction.getMasterAccessor(entityType);

            INmeMasterRecord record = acc.findFirst(NmeSearch.byId(recordId), true);
            return Optional.ofNullable(record);
        } finally {
            transaction.close();
        }
    }

    private NmeException createRecordNotFoundException(long recordId, INmeEntityBase entityType) {
        // For example, id 42 of an entity named party gives "Record not found for id 42 of type
        // party."
        return new NmeException("Record not found for id " + recordId + " of type " + entityType.getName() + ".");
    }


}
