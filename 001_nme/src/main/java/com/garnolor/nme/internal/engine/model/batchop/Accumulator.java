/*
 * Keeps one running aggregate per configured column aggregation and feeds child (source) records
 * into it for a single parent (target) record. The aggregations, accumulators, filter instances
 * and expression instances are parallel lists that share one index per aggregation. The online
 * path resets the accumulators before each parent, accumulates that parent's children, and then
 * writes the results into the parent with an update method. Two overloads accept either batch rows
 * delivered as column maps or online mutable records.
 */
package com.garnolor.nme.internal.engine.model.batchop;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchMasterOrInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.INmeMutableBaseRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.engine.model.INmeValueAggregationConfig;
import com.garnolor.nme.util.expressions.NmeExpressionInstance;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Accumulates values from several columns on child records into parent record, watching filter predicates.
 */
final class Accumulator {

    /**
     * Only the map-based accumulate overload reads this field, so it may be null when just the
     * mutable-record overload is used, as the online path does.
     */
    private final INmeBatchMasterOrInstanceAccessor<? extends INmeBatchRecordBase> sourceAcc;
    private final List<ColumnAggregation> aggregations;
    private final List<INmeValueAggregationConfig.INmeValueAccumulator> accumulators;
    private final List<NmeExpressionInstance> filterExpressions;
    private final List<NmeExpressionInstance> expressions;

    public Accumulator(INmeBatchMasterOrInstanceAccessor<? extends INmeBatchRecordBase> sourceAcc, List<ColumnAggregation> aggregations) {
        this.sourceAcc = sourceAcc;
        this.aggregations = aggregations;
        // Each list built here holds one entry per aggregation at the same index; a null entry
        // means that column has no filter or no expression.
        this.accumulators = aggregations.stream().map(a -> a.aggregator.createAcumulator())
                .collect(Collectors.toList());
        this.filterExpressions = aggregations.stream().map(a -> a.filterExpression != null ?
                a.filterExpression.createInstance() : null).collect(Collectors.toList());
        this.expressions = aggregations.stream().map(a -> a.expression != null ?
                a.expression.createInstance() : null).collect(Collectors.toList());
    }

    public void updateBatchRecord(INmeBatchRecordBase target) {
        // Writes each accumulator's current result into its aggregation's target column, so the
        // value covers everything accumulated since the last reset.
        IntStream.range(0, aggregations.size()).forEach(i ->
                target.setValue(aggregations.get(i).targetColumn.getName(), accumulators.get(i).getResult()));
    }

    public void updateMutableRecord(INmeMutableBaseRecord<?, ?> target) {
        IntStream.range(0, aggregations.size()).forEach(i ->
                target.setValue(aggregations.get(i).targetColumn.getName(), accumulators.get(i).getResult()));
    }

    public void accumulate(Map<String, Object> sourceRec, INmeBatchRecordBase targetRec) throws NmeException {
        // For a parent being inserted, the source row's id is read-locked; the map must carry that
        // id under "id" as a Long, or the cast fails.
        if (targetRec.getChangeType() == RecordChangeType.INSERT)
            sourceAcc.addReadLock((Long) sourceRec.get("id"));
        // An aggregation takes the row only when it has no filter or its filter yields exactly
        // Boolean.TRUE; a null or false result skips that aggregation for this row.
        IntStream.range(0, aggregations.size()).filter(i -> filterExpressions.get(i) == null
                || Boolean.TRUE.equals(filterExpressions.get(i).evaluate(sourceRec, targetRec))
        ).forEach(i -> {
            // An expression is evaluated over the source row alone; without one, the raw value of
            // the configured source column is used.
            Object val = expressions.get(i) != null ? expressions.get(i).evaluate(sourceRec) :
                    sourceRec.get(aggregations.get(i).sourceColumn.getName());
            accumulators.get(i).accumulate(val);
        });
    }

    public void accumulate(INmeMutableBaseRecord<?, ?> sourceRec, INmeRecordBase targetRec) {
        IntStream.range(0, aggregations.size()).filter(i -> filterExpressions.get(i) == null
                || Boolean.TRUE.equals(filterExpressions.get(i).evaluate(sourceRec, targetRec))
        ).forEach(i -> {
            Object val = expressions.get(i) != null ? expressions.get(i).evaluate(sourceRec) :
                    sourceRec.getValue(aggregations.get(i).sourceColumn.getName());
            accumulators.get(i).accumulate(val);
        });
    }

    /**
     * Clears every accumulator so the same instance can be reused for the next parent.
     */
    public void reset() {
        for (INmeValueAggregationConfig.INmeValueAccumulator accumulator : accumulators) {
            accumulator.reset();
        }
    }

    public void dispose() throws NmeException {
        for (INmeValueAggregationConfig.INmeValueAccumulator accumulator : accumulators) {
            // The first failing accumulator ends the loop, so the accumulators after it are not
            // disposed.
            try {
                accumulator.dispose();
            } catch (Exception e) {
                throw new NmeException(e);
            }
        }
    }
}
