/*
 * Recomputes aggregated columns on target (parent) records from the source (child) records that
 * reference them through a key column, both in batch and in read-only online processing. In batch,
 * execute first skips the work when nothing is affected. Otherwise it may load unchanged targets
 * whose keys the changed sources touch, collects all affected keys, and hashes the source rows by
 * key. It then hands each target, with its source rows, to the subclass's updateBatchRecord, which
 * writes through the record writer. Online, each temporary target record is recalculated from its
 * related records. The key, type and aggregation fields are not set here and must be filled before
 * execute runs.
 */
package com.garnolor.nme.internal.engine.model.batchop;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchMasterOrInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.INmeMutableBaseRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineAccessor;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.util.functionalinterface.NmeBiFunction;
import com.garnolor.nme.core.util.functionalinterface.NmeSupplier;
import com.garnolor.nme.internal.engine.model.beans.AbstractColumnBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterate over records in one entity and copy some attributes to another entity aggregating them along the way.
 *
 * @param <ENTITY>    Entity type of both source and target
 * @param <BATCH_REC> Batch record type
 * @param <REL>       Relationship type
 * @param <MUT_REC>   Mutable record type used in online processing
 */
public abstract class CopyColumnsAction<ENTITY extends INmeEntityBase, BATCH_REC extends INmeBatchRecordBase, REL extends INmeRelationshipBase, MUT_REC extends INmeMutableBaseRecord<MUT_REC, REL>>
        implements INmeConsolidationAction {

    /**
     * Read once when the class loads; it enables the shortcut in execute that skips target holders
     * containing only modifications.
     */
    protected static boolean SKIP_UNCHANGED = NmeRuntimeParameters.COPY_COLUMNS_SKIP_UNCHANGED;

    /**
     * Used only by the online path, to reach a parent's child records.
     */
    protected REL relationship;
    protected ENTITY sourceType;
    protected ENTITY targetType;
    protected List<ColumnAggregation> aggregations;
    /**
     * Columns the hasher loads for each source row; fillSourceColumnList computes the set that the
     * aggregations and source-side filters read.
     */
    protected Collection<String> sourceColumnList;
    /**
     * Key column on the source entity and the matching key column on the target; the name "id" is
     * handled specially and read through getId.
     */
    protected String sourceColumn;
    protected String targetColumn;
    /**
     * Type of the key values, used to create the uniquers that deduplicate keys.
     */
    protected EntityColumnType keyColumnType;

    private final NmeBiFunction<INmeBatchTransaction, ENTITY, INmeBatchMasterOrInstanceAccessor<BATCH_REC>> batchAccessorFn;
    private final NmeBiFunction<INmeOnlineTransaction, ENTITY, INmeOnlineAccessor<MUT_REC>> onlineAccessorFn;

    /**
     * @param batchAccessorFn  Provides the batch accessor for an entity within a batch transaction
     * @param onlineAccessorFn Provides the online accessor for an entity within an online transaction
     */
    protected CopyColumnsAction(NmeBiFunction<INmeBatchTransaction, ENTITY, INmeBatchMasterOrInstanceAccessor<BATCH_REC>> batchAccessorFn,
                                NmeBiFunction<INmeOnlineTransaction, ENTITY, INmeOnlineAccessor<MUT_REC>> onlineAccessorFn) {
        this.batchAccessorFn = batchAccessorFn;
        this.onlineAccessorFn = onlineAccessorFn;
    }

    @Override
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        INmeBatchMasterOrInstanceAccessor<BATCH_REC> targetAcc = batchAccessorFn.apply(trans, targetType);
        INmeBatchMasterOrInstanceAccessor<BATCH_REC> sourceAcc = batchAccessorFn.apply(trans, sourceType);

        // Zero records in both holders means there is nothing to recalculate.
        long initCount = targetAcc.getRecordHolder().getRecordCount();

        long sourceCount = sourceAcc.getRecordHolder().getRecordCount();
        // optimize for the case that both instances are unchanged
        if (initCount == 0 && sourceCount == 0) {
            progress.setDetail("SKIPPED");
            return;
        }
        // With no source records, a target holder that has only modified records is skipped when
        // SKIP_UNCHANGED is on; a single inserted or deleted target record forces the full run.
        if (sourceCount == 0 && SKIP_UNCHANGED && containsOnlyModifications(targetAcc)) {
            progress.setDetail("SKIPPED (unchanged)");
            return;
        }

        // Holds unchanged target records whose aggregates may be affected by the source changes;
        // the finally block disposes it even if loading or calculation fails.
        INmeRecordStorage<BATCH_REC> extraTargetRecs = targetAcc.createStorage();
        try {
            // Extra targets are fetched from persistence only with full access; otherwise only the
            // records already in the target holder are recalculated.
            if (taskExecutionCtx.getPersistenceAccessMode().isFullAccess()) {
                loadExtraTargetRecords(extraTargetRecs, trans, progress.createSubtaskDebug("Load extra target records"), sourceAcc, targetAcc);
            }
            INmeRecordHolder.INmeRecordWriter<BATCH_REC> wr = targetAcc.getRecordHolder().openWriter();
            calculateAggregation(trans, extraTargetRecs, wr, progress.createSubtaskDebug("Calculate aggregations"), taskExecutionCtx);
            // Closed before the record count below is read, so the reported detail includes
            // everything written.
            wr.close(); // must be finished
        } finally {
            extraTargetRecs.dispose();
        }

        long outCount = targetAcc.getRecordHolder().getRecordCount();
        // For example, 10 records before and 15 after produce "10+5 record(s)".
        progress.setDetail(MessageFormat.format("{0}+{1} record(s)", initCount, outCount - initCount));
        progress.setVolumeMeasure(outCount);
    }

    private void loadExtraTargetRecords(INmeRecordStorage<BATCH_REC> extraTargetRecs, INmeBatchTransaction trans,
                                        INmeProgressReporter progress, INmeBatchMasterOrInstanceAccessor<BATCH_REC> sourceAcc,
                                        INmeBatchMasterOrInstanceAccessor<BATCH_REC> targetAcc) throws NmeException {
        progress.taskStarted();
        // Collects the distinct key values that the source records point to now, pointed to before
        // the change, and point to at restart.
        INmeUniquer<Object> keyUniquer = trans.createGenericUniquer(keyColumnType);
        try {
            for (BATCH_REC sourceRec : sourceAcc.getRecordHolder().openReader()) {
                Object value = getVal(sourceRec, sourceColumn);
                Object oldValue = getOldValue(sourceRec, sourceColumn);
                if (value != null) {
                    keyUniquer.addItem(value);
                }
                // The old key is added only when it differs from the current one. A child moved
                // from parent 5 to parent 7 therefore causes both parents to be loaded and
                // recalculated.
                if (oldValue != null && (value == null || !value.equals(oldValue))) {
                    keyUniquer.addItem(oldValue);
                }
                // add restart value whenever not null
                Object restartValue = getRestartValue(sourceRec, sourceColumn);
                if (restartValue != null) {
                    keyUniquer.addItem(restartValue);
                }
            }

            // Matches the keys against the target key column among already persisted records
            // (SearchScope.EXISTING); only matched records become extra targets.
            INmeUnorderedInList<BATCH_REC> targetRecs = targetAcc.createUnorderedDbInList(targetColumn, SearchScope.EXISTING);
            try {
                for (Object value : keyUniquer.getDistinctItems()) {
                    targetRecs.addRequest(value);
                }

                for (BATCH_REC rec : targetRecs.getMatched()) {
                    extraTargetRecs.addRecord(rec);
                }

                progress.setDetail(MessageFormat.format("requested {0} record(s)", targetRecs.getRequestCount()));
                progress.setVolumeMeasure(targetRecs.getRequestCount());

            } finally {
                targetRecs.dispose();
            }
        } finally {
            keyUniquer.dispose();
            progress.taskFinished();
        }
    }

    @Override
    public INmeConsolidationAction.NmeRestartColumnPair[] getRestartColumns() {
        return new INmeConsolidationAction.NmeRestartColumnPair[]{
                new INmeConsolidationAction.NmeRestartColumnPair(sourceType, sourceColumn),
                new INmeConsolidationAction.NmeRestartColumnPair(targetType, targetColumn)
        };
    }

    /**
     * The pseudo-column "id" maps to the record id rather than to a stored value; any other name
     * reads that column.
     */
    private Object getVal(INmeBatchRecordBase rec, String targetColumn) {
        return "id".equals(targetColumn)
                ? rec.getId()
                : rec.getValue(targetColumn);
    }

    /**
     * An id does not change, so its old value is the current id; because the two are equal,
     * loadExtraTargetRecords adds nothing extra for it.
     */
    private Object getOldValue(INmeBatchRecordBase sourceRec, String sourceColumn) {
        return "id".equals(sourceColumn)
                ? sourceRec.getId()
                : sourceRec.getOldValue(sourceColumn);
    }

    /**
     * There is no restart value for "id", so no restart key is added for it.
     */
    private Object getRestartValue(INmeBatchRecordBase sourceRec, String sourceColumn) {
        return "id".equals(sourceColumn)
                ? null
                : sourceRec.getRestartValue(sourceColumn);
    }

    /**
     * Needs sourceType and targetType assigned first, because each ColumnAggregation resolves its
     * columns on them; the first invalid bean stops the loop with a configuration exception.
     */
    protected List<ColumnAggregation> createAggregations(List<? extends AbstractColumnBean> cols, INmeConfigContext ctx) throws
                                                                                                                          NmeConfigException {
        List<ColumnAggregation> ret = new ArrayList<>();
        for (AbstractColumnBean bean : cols) {
            ret.add(new ColumnAggregation(bean, ctx, sourceType, targetType));
        }
        return ret;
    }

    /**
     * Return TRUE if there are NO deleted nor inserted records. Used for efficiency, bypass lookups if there are only
     * modified records
     */
    private boolean containsOnlyModifications(INmeBatchMasterOrInstanceAccessor<BATCH_REC> acc) throws NmeException {
        // Stops at the first insert or delete; an empty holder counts as containing only
        // modifications.
        for (INmeBatchRecordBase rec : acc.getRecordHolder().openReader()) {
            RecordChangeType chg = rec.getChangeType();
            if (chg == RecordChangeType.INSERT || chg == RecordChangeType.DELETE)
                return false;
        }
        return true;
    }

    /**
     * Builds the union of columns the hasher must load: the direct source columns, every data
     * column an expression uses, and the filter columns under the "source" alias only, because
     * target-side filter values come from the target record itself.
     */
    protected Set<String> fillSourceColumnList(List<ColumnAggregation> aggregations) {
        Set<String> ret = new HashSet<>();
        for (ColumnAggregation agg : aggregations) {
            if (agg.sourceColumn != null) {
                ret.add(agg.sourceColumn.getName());
            }
            if (agg.expression != null) {
                ret.addAll(agg.expression.getUsedDataColumns(null));
            }
            if (agg.filterExpression != null) {
                // only columns of the source entity
                ret.addAll(agg.filterExpression.getUsedDataColumns("source"));
            }
        }
        return ret;
    }

    private void calculateAggregation(INmeBatchTransaction trans, INmeRecordStorage<BATCH_REC> extraTargetRecs,
                                      INmeRecordHolder.INmeRecordWriter<BATCH_REC> wr, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws
                                                                                                                                                 NmeException {
        progress.taskStarted();
        INmeBatchMasterOrInstanceAccessor<BATCH_REC> sourceAcc = batchAccessorFn.apply(trans, sourceType);
        INmeBatchMasterOrInstanceAccessor<BATCH_REC> targetAcc = batchAccessorFn.apply(trans, targetType);

        Accumulator acum = new Accumulator(sourceAcc, aggregations);
        INmeUniquer<Object> keyUniquer = trans.createGenericUniquer(keyColumnType);
        // The suppliers let each record set be read twice: once to collect keys and once to update
        // the records.
        NmeSupplier<Iterable<BATCH_REC>> targetRecordsSupplier = () -> targetAcc.getRecordHolder()
                                                                                .openReader();
        NmeSupplier<Iterable<BATCH_REC>> extraTargetRecordsSupplier = extraTargetRecs::createReader;
        try {
            // Keys come from both the holder's targets and the extra targets, so the hasher loads
            // source rows only for those keys.
            addItemToKeyUniquer(keyUniquer, targetRecordsSupplier);
            addItemToKeyUniquer(keyUniquer, extraTargetRecordsSupplier);
            // Groups existing source rows by sourceColumn, each row a map of the columns in
            // sourceColumnList, limited to the collected keys; the last argument tells the hasher
            // whether persistence may be read.
            INmeHasher<Object, Map<String, Object>> hasher = sourceAcc
                    .createFullColumnHasher(sourceColumn, sourceColumnList, SearchScope.EXISTING,
                            keyUniquer.getDistinctItems(), ctx.getPersistenceAccessMode().isFullAccess());
            try {
                // Targets from the holder are updated before the extra targets.
                updateBatchRecords(wr, acum, hasher, targetRecordsSupplier);
                updateBatchRecords(wr, acum, hasher, extraTargetRecordsSupplier);
            } finally {
                hasher.dispose();
            }
        } finally {
            // Released whether or not the update succeeds; the inner finally has already disposed
            // the hasher.
            keyUniquer.dispose();
            acum.dispose();
            progress.taskFinished();
        }
    }

    private void addItemToKeyUniquer(INmeUniquer<Object> keyUniquer, NmeSupplier<Iterable<BATCH_REC>>  readerSupplier)
            throws NmeException {
        for (BATCH_REC rec : readerSupplier.get()) {
            Object val = getVal(rec, targetColumn);
            if (val != null) {
                keyUniquer.addItem(val);
            }
        }
    }

    private void updateBatchRecords(INmeRecordHolder.INmeRecordWriter<BATCH_REC> wr, Accumulator acum,
            INmeHasher<Object, Map<String, Object>> hash, NmeSupplier<Iterable<BATCH_REC>> readerSupplier)
                throws NmeException {
        for (BATCH_REC rec : readerSupplier.get()) {
            Object val = getVal(rec, targetColumn);
            // A target with a null key gets an empty list, so the subclass still receives it, with
            // no source rows.
            Iterable<Map<String, Object>> hashes = val != null
                                                   ? hash.getAll(val)
                                                   : new ArrayList<>();
            updateBatchRecord(acum, rec, hashes, wr);
        }
    }

    /**
     * The same accumulator instance is passed for every target, so values carry over from one
     * target to the next unless the implementation resets it.
     */
    protected abstract void updateBatchRecord(Accumulator acum, BATCH_REC targetRec,
                                              Iterable<Map<String, Object>> srcRecs,
                                              INmeRecordHolder.INmeRecordWriter<BATCH_REC> wr)
            throws NmeException;

    @Override
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException {
        // No source accessor is passed, because the mutable-record overload of accumulate never
        // takes read locks.
        Accumulator acum = new Accumulator(null, aggregations);
        INmeOnlineAccessor<MUT_REC> acc = onlineAccessorFn.apply(trans, targetType);
        Collection<MUT_REC> temporaryRecords = acc.getTemporaryRecords();

        // Only the target accessor's temporary records are recalculated; each starts from reset
        // accumulators and aggregates the children reached through the relationship.
        for (MUT_REC rec : temporaryRecords) {
            acum.reset();
            for (MUT_REC child : rec.getRelatedRecords(relationship)) {
                acum.accumulate(child, rec);
            }
            acum.updateMutableRecord(rec);
        }
        acum.dispose();
    }

    @Override
    public Collection<INmeEntityBase> getReadEntities() {
        // Declares the source as the only entity read and the target as the only entity written.
        return Collections.singletonList(sourceType);
    }

    @Override
    public Collection<INmeEntityBase> getWrittenEntities() {
        return Collections.singletonList(targetType);
    }
}
