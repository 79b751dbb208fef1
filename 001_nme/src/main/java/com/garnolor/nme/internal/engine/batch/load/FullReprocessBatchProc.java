/*
 * Marks every existing record of chosen instance entities for reprocessing, or for rematching,
 * inside a batch transaction. The constructor checks the operation settings and resolves the
 * entity names into a de-duplicated array. It also picks the persistence access mode. execute
 * builds one delta task per entity, sized from model statistics, and hands them all to
 * runDeltaTasks. Each task runs processEntity, which streams the entity's existing records, flags
 * each one and writes it back through the record holder's writer.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.statistics.INmeModelStatistics;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.EntityEntry;
import com.garnolor.nme.engine.batch.FullReprocessBatchOperation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FullReprocessBatchProc extends ParallelBatchProcBase {

    /**
     * Holds each selected entity once, because it is built from a HashSet, so its order need not
     * match the configured order.
     */
    private final INmeInstanceEntity[] entities;
    private final NmeBatchPersistenceAccessMode persistenceAccessMode;
    private final boolean preserveMetadataColumns;
    private final boolean rematchAll;

    /**
     * Fails with a configuration error when both or neither selection option is given, or when a
     * named entity is not in the instance layer.
     */
    public FullReprocessBatchProc(FullReprocessBatchOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
        super(bean.getName(), model, ctx);

        NmeConfigUtil.assertNotNull(bean.getName(), "batch operation name must be present", ctx);
        // Together with the next check, this makes processAllEntities and a processedEntities list
        // mutually exclusive while still requiring one of them.
        if (bean.isProcessAllEntities() && bean.getProcessedEntities().length > 0) {
            throw new NmeConfigException(ctx, "Cannot specify both selected processedEntities and importAllEntities");
        }

        if (!bean.isProcessAllEntities() && bean.getProcessedEntities().length < 1) {
            throw new NmeConfigException(ctx, "Must specify one of processedEntities and importAllEntities");
        }

        // Using a set means an entity named twice still ends up in the array only once.
        Set<INmeInstanceEntity> ents = new HashSet<INmeInstanceEntity>();

        INmeInstanceModel instanceLayer = model.getInstanceLayer();

        if (bean.isProcessAllEntities()) {
            ents.addAll(instanceLayer.getEntities());
        } else {
            for (EntityEntry ent : bean.getProcessedEntities()) {
                NmeConfigUtil.assertNotNull(ent.getName(), "Entity name must be present for each processedEntity", ctx);
                INmeInstanceEntity t = instanceLayer.getEntity(ent.getName());
                NmeConfigUtil.assertNotNull(t, "Instance entity '" + ent.getName() + "' not found", ctx);
                if (ents.contains(t)) {
                    NmeConfigUtil.assertNotNull(ent.getName(), "Duplicate processedEntity specified: " + ent.getName(), ctx);
                }
                ents.add(t);
            }
        }
        entities = ents.toArray(new INmeInstanceEntity[0]);

        // An explicit ignorePersistence value wins; when it is unset, it follows
        // processAllEntities. For example, all entities gives true and REPROCESS_ACCESS, while a
        // listed subset gives false and FULL_ACCESS.
        boolean ignorePersistence;
        if (bean.getIgnorePersistence() != null) {
            ignorePersistence = bean.getIgnorePersistence();
        } else {
            ignorePersistence = bean.isProcessAllEntities();
        }

        if (ignorePersistence) {
            this.persistenceAccessMode = NmeBatchPersistenceAccessMode.REPROCESS_ACCESS;
        } else {
            this.persistenceAccessMode = NmeBatchPersistenceAccessMode.FULL_ACCESS;
        }

        this.preserveMetadataColumns = bean.isPreserveMetadataColumns();
        this.rematchAll = bean.isRematchAll();
    }

    @Override
    public NmeBatchPersistenceAccessMode getPersistenceAccessMode(INmeBatchTransaction transaction) {
        return persistenceAccessMode;
    }

    @Override
    public boolean getPreserveMetadataColumns() {
        return preserveMetadataColumns;
    }

    @Override
    public Collection<INmeSourceSystem> getAffectedSourceSystems() {
        // Reports every source system of the instance layer, whichever entities were selected.
        return model.getInstanceLayer().getSourceSystems();
    }

    @Override
    public void execute(Map<String, String> parameters, INmeBatchTransaction transaction, INmeProgressReporter parentProgress) throws NmeException {

        // The per-entity tasks report into this subtask, and it is finished only after
        // runDeltaTasks returns.
        INmeProgressReporter dlProgress = parentProgress.createSubtask("Data loading");
        dlProgress.taskStarted();

        final Map<INmeInstanceEntity, INmeModelStatistics.INmeModelStatisticsInstanceEntity> instanceStats = model.getModelStatistics().getInstanceStatistics(transaction.getTransaction());
        List<IDeltaTask> tasks = new ArrayList<IDeltaTask>();
        for (final INmeInstanceEntity entity : entities) {
            // The task's expected volume is active plus inactive rows from the statistics for this
            // transaction; for example, 900 active and 100 inactive give 1000.
            long total = instanceStats.get(entity).getActiveTotal() + instanceStats.get(entity).getInactiveTotal();
            tasks.add(new AbstractDeltaTask(entity, dlProgress, total, parameters) {

                @Override
                public void runTask(INmeBatchTransaction tran, Map<String, String> parameters) throws NmeException {
                    // Uses the transaction that runDeltaTasks passes to the task, not the outer
                    // one given to execute.
                    processEntity(entity, tran, progress);
                }
                
            });
        }
        
        runDeltaTasks(transaction, tasks, parentProgress);

        dlProgress.taskFinished();
    }

    private void processEntity(INmeInstanceEntity entity, INmeBatchTransaction transaction, INmeProgressReporter progress) throws NmeException {
        INmeBatchInstanceAccessor acc = transaction.getInstanceAccessor(entity);

        long count = 0;
        progress.taskStarted();

        boolean[] rematchFlags = null;
        // Rematching applies only when rematchAll is set and the entity has a match action;
        // otherwise each record is just marked for reprocessing.
        boolean rematchEntity = rematchAll && entity.getMatchAction() != null;
        if (rematchEntity) {
            // Holds one flag per matching, true where that matching has a rematch flag column; for
            // example, three matchings with a column only on the second give {false, true, false}.
            rematchFlags = new boolean[entity.getMatchings().length];
            for (int i = 0;i < rematchFlags.length; ++i) {
                rematchFlags[i] = entity.getMatchings()[i].getRematchFlagColumn() != null;
            }
        }
        
        // The writer is opened before the read starts, and both are released in the finally block,
        // so a failure partway through still disposes the iterator and closes the writer.
        INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> w = acc.getRecordHolder().openWriter();
        // Reads with an empty criteria map over existing records, hinting a large result.
        INmeDisposableIterable<INmeBatchInstanceRecord> recs = acc.findRecords(new HashMap<>(), SearchScope.EXISTING, ExpectedDataSize.LARGE);
        try {
            for (INmeBatchInstanceRecord rec : recs) {
                if (rematchEntity) {
                    rec.markForRematch(rematchFlags);
                } else {
                    rec.markForReprocessing();
                }
                w.addRecord(rec);

                count++;
                // Progress is updated only every 10000 records; at 20000 the detail reads "20000+"
                // formatted by MessageFormat.
                if (count % 10000 == 0) {
                    progress.setDetail(MessageFormat.format("{0}+", count));
                    progress.setVolumeMeasure(count);
                }
            }
        } finally {
            recs.dispose();
            w.close();
        }

        // The final detail shows the exact count; MessageFormat groups digits by locale, so 12345
        // reads "12,345 record(s)" in English.
        progress.setDetail(MessageFormat.format("{0} record(s)", count));
        progress.setVolumeMeasure(count);
        progress.taskFinished();
    }

    @Override
    public com.garnolor.nme.core.exec.INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() {
        // Passes only the rematchAll flag to the restart provider.
        return new ReprocessRestartRecordProcessorProvider(rematchAll);
    }
}
