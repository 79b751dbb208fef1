/*
 * Exposes a plan as a custom action that runs against one stored record and reports a message or
 * an error. The outer bean holds the configured name, plan file, columns and relationships, and
 * create() checks that the plan file exists before building a ReloadablePlanPool and wrapping it
 * in an NmeCustomAction. Each execute call opens a transaction, loads the record by id, feeds it
 * into the plan input "in", runs the plan and reads a single row from output "out". Every failure
 * is turned into a result that carries an error text rather than an exception.
 */
package com.garnolor.nme.dqc.customaction;

import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.customaction.INmeCustomActions;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.dqc.external.ColumnBean;
import com.garnolor.nme.dqc.external.NmePlanInputHelper;
import com.garnolor.nme.dqc.external.RelationshipBean;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.pool.ReloadablePlanPool;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.shared.MdmEntityType;
import com.garnolor.nme.util.NmeSearch;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of custom action based on DPE plan.
 */
public class PlanCustomActionConfig implements INmeCustomActions.INmeCustomActionConfig {

    private String name;
    private String planFileName;
    /**
     * Default to empty arrays, so an action whose columns or relationships are never set still
     * passes arrays to NmePlanInputHelper.addDataInputs.
     */
    private ColumnBean[] columns = new ColumnBean[0];
    private RelationshipBean[] relationships = new RelationshipBean[0];

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlanFileName() {
        return planFileName;
    }

    public void setPlanFileName(String planFileName) {
        this.planFileName = planFileName;
    }

    public ColumnBean[] getColumns() {
        return columns;
    }

    public void setColumns(ColumnBean[] columns) {
        this.columns = columns;
    }

    public RelationshipBean[] getRelationships() {
        return relationships;
    }

    public void setRelationships(RelationshipBean[] relationships) {
        this.relationships = relationships;
    }

    @Override
    public INmeCustomActions.INmeCustomAction create(INmeDataModel model, INmeEntityBase sourceEntity, INmeConfigContext ctx) throws NmeConfigException {
        NmeConfigUtil.assertFileExists(planFileName, MessageFormat.format("Plan {0} for custom action not found.", planFileName), ctx);
        ReloadablePlanPool reloadablePlanPool = new ReloadablePlanPool(planFileName, ctx);
        return new NmeCustomAction(sourceEntity, model, reloadablePlanPool);
    }

    /**
     * Non-static so it reads name, columns and relationships from the enclosing config each time
     * it runs; setters called after create() therefore affect actions already created.
     */
    private class NmeCustomAction implements INmeCustomActions.INmeCustomAction {
        private static final String OUT = "out";
        private static final String MESSAGE = "message";
        private static final String ERROR_MESSAGE = "error";
        private final INmeEntityBase entity;
        private final INmeDataModel model;
        private final ReloadablePlanPool reloadablePlanPool;
        private final SemanticLogger logger = SemanticLoggerFactory.getLogger(NmeCustomAction.class);

        public NmeCustomAction(INmeEntityBase entity, INmeDataModel model, ReloadablePlanPool reloadablePlanPool) {
            this.entity = entity;
            this.model = model;
            this.reloadablePlanPool = reloadablePlanPool;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public INmeCustomActions.INmeCustomActionResult execute(long entityRecordId) {
            INmeOnlineTransaction transaction = null;
            IPlanRunner runner = null;
            try {
                transaction = model.createTransaction();
                runner = reloadablePlanPool.getRunner();
                final INmeRecordBase rec = getRecord(entity, entityRecordId, transaction);
                // The plan always receives exactly one record per call.
                final Collection<INmeRecordBase> records = Collections.singleton(rec);
                NmePlanInputHelper.addDataInputs(runner, records, "in", columns, entity, relationships);
                runner.run();
                return readOutput(runner, entityRecordId);
            } catch (Exception e) {
                logger.messageId(MessageFormat.format("Custom action={0} on entity={1} with id={2} fail during plan execution", name, entity.getEntityId(), entityRecordId)).throwable(e).warn();
                return new CustomActionResult(null, "Action fail during execution.");
            } finally {
                // Cleanup runs whether the plan succeeded or not; the transaction is only closed
                // if createTransaction returned one.
                DisposableHolder.safeDispose(runner);
                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        /**
         * Requires the "out" output to hold exactly one row. For example, a plan that filters the
         * record away gives 0 rows and the error text "Expected: 1, Actual: 0"; otherwise the
         * "message" and "error" columns of that row are cast to String and become the result.
         */
        private INmeCustomActions.INmeCustomActionResult readOutput(IPlanRunner runner, long entityRecordId) throws ProcessingException {
            IRecordCacheOutputStep out = runner.getOutput(OUT);
            long recordCount = out.getRecordCount();
            if (recordCount != 1) {
                logger.messageId(MessageFormat.format("Custom action={0} on entity={1} with id={2} has unexpected count of outputs={3}", name, entity.getEntityId(), entityRecordId, recordCount)).warn();
                return new CustomActionResult(null, "Action has unexpected count of outputs. Expected: 1, Actual: " + recordCount);
            }
            final StepDataRecord dataRecord = out.getDataRecord();
            return new CustomActionResult((String) dataRecord.getValue(MESSAGE), (String) dataRecord.getValue(ERROR_MESSAGE));
        }

        /**
         * Only instance and master entities are supported; the entity is adapted to the matching
         * interface so the transaction can pick the right accessor, and any other type throws,
         * which execute converts into an error result.
         */
        private INmeRecordBase getRecord(INmeEntityBase entity, long id, INmeOnlineTransaction transaction) throws NmeException {
            final MdmEntityType type = entity.getEntityId().getType();
            switch (type) {
                case INSTANCE:
                    return transaction.getInstanceAccessor(entity.adapt(INmeInstanceEntity.class)).findFirst(NmeSearch.byId(id));
                case MASTER:
                    return transaction.getMasterAccessor(entity.adapt(INmeMasterEntity.class)).findFirst(NmeSearch.byId(id));
                default:
                    throw new NmeException("Unexpected behavior: custom action does not work for entity type: " + type);
            }
        }

        private class CustomActionResult implements INmeCustomActions.INmeCustomActionResult {

            private final String message;
            private final String errorMessage;

            public CustomActionResult(String message, String errorMessage) {
                this.message = message;
                this.errorMessage = errorMessage;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String getErrorMessage() {
                return errorMessage;
            }
        }
    }
}
