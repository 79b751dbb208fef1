/*
 * Abstract base for batch load processors that are configured in the standard way and serve as
 * their own restart record processor provider. The constructor passes the data provider, name,
 * model and source system name to ProviderBatchProcBase, keeps the source deletion strategy, and
 * builds a selector of columns excluded from comparison. For each entity, restart handling creates
 * a StandardRestartRecordProcessor. It splits the selected columns into delta columns, which
 * decide whether a record changed, and non-delta columns, which are only copied along. It merges a
 * restarted record into the stored one and returns the record to write, or null when nothing is to
 * be written.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.engine.batch.BatchLoadConfigBase;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;
import com.garnolor.nme.internal.engine.batch.NmeGeneralDataReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Initial common base for processors prepared and / or configured in standard way.
 *
 *
 */
public abstract class StandardBatchProcBase extends ProviderBatchProcBase implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider {
    protected final SourceDeletionStrategy deletionStrategy;
    protected final NmeColumnSelector ignoredCols;

    public StandardBatchProcBase(final BatchLoadConfigBase bean, final INmeDataModel model, final String sourceSystemName,
            final INmeConfigContext ctx) throws NmeException {
        super(bean.getDataProvider(), bean.getName(), model, sourceSystemName, ctx);

        this.deletionStrategy = bean.getSourceDeletionStrategy();

        // Resolves the configured ignored comparison columns against the instance layer.
        this.ignoredCols = new NmeColumnSelector(bean.getIgnoredComparisonColumns(), model.getInstanceLayer(), ctx, "ignored");
    }

    @Override
    protected abstract void processResult(final Map<String, String> parameters, final NmeGeneralDataReceiver receiver,
            final INmeBatchTransaction transaction, final INmeProgressReporter progress) throws NmeException;

    @Override
    public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider getRestartRecordProcessorProvider() {
        // will update based on stored record
        return this;
    }

    @Override
    public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(final INmeBatchTransaction tran,
            final INmeInstanceEntity entity) throws NmeException {
        // A new processor is created on each call because it holds the accessor and column split
        // of one entity.
        return new StandardRestartRecordProcessor(tran, entity, this.ignoredCols, this.deletionStrategy);
    }

    protected static class StandardRestartRecordProcessor implements INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> {
        private final INmeBatchTransaction tran;
        private final INmeBatchInstanceAccessor acc;
        private final SourceDeletionStrategy deletionStrategy;
        private final INmeInstanceColumn[] deltaCols;
        private final INmeInstanceColumn[] nonDeltaCols;

        public StandardRestartRecordProcessor(final INmeBatchTransaction tran, final INmeInstanceEntity type,
                final NmeColumnSelector ignoredCols, final SourceDeletionStrategy deletionStrategy) throws NmeException {
            // By default the entity's source columns are split.
            this(tran, type, ignoredCols, deletionStrategy, type.getSourceColumns());
        }

        public StandardRestartRecordProcessor(final INmeBatchTransaction tran, final INmeInstanceEntity type,
                final NmeColumnSelector ignoredCols, final SourceDeletionStrategy deletionStrategy,
                final Collection<INmeInstanceColumn> selectedColumns) throws NmeException {
            this.tran = tran;
            this.acc = tran.getInstanceAccessor(type);
            this.deletionStrategy = deletionStrategy;

            final List<INmeInstanceColumn> deltaColList = new ArrayList<>();
            final List<INmeInstanceColumn> nonDeltaColList = new ArrayList<>();
            for (final INmeInstanceColumn col : selectedColumns) {
                col.getOrigin();
                // Columns matched by ignoredCols become non-delta and the rest become delta; with
                // source columns name and phone and phone ignored, deltaCols is [name] and
                // nonDeltaCols is [phone].
                if (ignoredCols.isSelected(col)) {
                    nonDeltaColList.add(col);
                }
                else {
                    deltaColList.add(col);
                }
            }

            this.deltaCols = deltaColList.toArray(new INmeInstanceColumn[deltaColList.size()]);
            this.nonDeltaCols = nonDeltaColList.toArray(new INmeInstanceColumn[nonDeltaColList.size()]);
        }

        @Override
        public INmeBatchInstanceRecord updateRecord(final INmeBatchInstanceRecord restartedRecord,
                final INmeBatchInstanceRecord storedRecord) throws NmeException {
            INmeBatchInstanceRecord record;
            // With no stored record, an inactive restarted record produces nothing; otherwise a
            // new record is created from its origin and source_id.
            if (storedRecord == null) {
                // check for deleted from source, non existent in the target anyway
                if (!restartedRecord.isActive()) {
                    return null;
                }
                // no record stored
                record = this.acc.createNewRecord(restartedRecord.getOriginId(), (String) restartedRecord.getValue("source_id"));
                // deltaCols and record metadata is copied below
            }
            else {
                record = storedRecord;
                // check for source timestamp, ignore if older
                if (!record.checkAndUpdateSourceTimestamp(restartedRecord.getMetadata().getSourceTimestamp())) {
                    return null;
                }

                // check for deleted from source
                if (restartedRecord.isDeleted() && !record.isDeleted()) {
                    record.delete();
                    return record;
                }
                // An inactive restarted record deactivates an active stored record; if the stored
                // record is already inactive, nothing is written.
                if (!restartedRecord.isActive()) {
                    if (record.isActive()) {
                        record.setActive(false);
                        return record;
                    }
                    return null;
                }

                // properly reactivate record if needed
                if (!record.isActive()) {
                    record.setActive(true);
                }

            }

            // Delta columns are always copied, and whether the record is dirty afterwards decides
            // whether anything is written.
            for (final INmeInstanceColumn col : this.deltaCols) {
                record.setValue(col.getName(), restartedRecord.getValue(col.getName()));
            }

            // Non-delta columns and metadata are updated only when the record is dirty. If it is
            // not dirty, the method returns null, so a difference only in ignored columns is not
            // copied or written on its own.
            if (record.isDirty()) {
                // load the non-delta columns
                for (final INmeInstanceColumn col : this.nonDeltaCols) {
                    record.setValue(col.getName(), restartedRecord.getValue(col.getName()));
                }

                // Source status metadata is refreshed only on this write path.
                record.updateMetadataFromSourceStatus();
                return record;
            }
            return null;
        }
    }
}
