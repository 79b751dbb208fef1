/*
 * Describes one step of a consolidation plan. An action declares the action names it requires and
 * provides, the entities it reads and writes, and its restart columns. It runs either in a batch
 * transaction with a progress reporter and task context, or read-only on an online transaction. An
 * optional records loader can pull in more records for a batch run.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;

import java.util.Collection;
import java.util.Set;

public interface INmeConsolidationAction {
    Set<String> getRequiredActions();

    Set<String> getProvidedActions();

    void execute(INmeBatchTransaction trans, INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionContext) throws NmeException;

    void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException;

    Collection<INmeEntityBase> getReadEntities();

    Collection<INmeEntityBase> getWrittenEntities();

    /**
     * The default is null, so a caller has to treat a null loader as no extra loading.
     */
    default INmeConsolidationActionRecordsLoader getRecordLoader() {
        return null;
    }

    NmeRestartColumnPair[] getRestartColumns();

    interface INmeConsolidationActionRecordsLoader {
        void loadAdditionalRecords(INmeBatchTransaction trans, INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionContext) throws NmeException;

        String getName();
    }

    /**
     * Names one column of one entity; getRestartColumns returns an array of these pairs.
     */
    class NmeRestartColumnPair {
        private final INmeEntityBase entity;
        private final String column;

        public NmeRestartColumnPair(INmeEntityBase entity, String column) {
            this.entity = entity;
            this.column = column;
        }

        public INmeEntityBase getEntity() {
            return entity;
        }

        public String getColumn() {
            return column;
        }
    }
}
