/*
 * Fetches records of a child entity for one parent master record by running a plan file, and
 * reports them with a total count and an optional error message. create checks that the plan file
 * exists, builds a ReloadablePlanPool for it and returns an inner NmeExternalData bound to the
 * parent and child entities. That inner object reads this config's columns and relationships
 * arrays on every getData call, so replacing them through the setters also changes objects that
 * were already created. getData loads the parent in a new transaction, feeds it and its related
 * records into the plan through NmePlanInputHelper, runs the plan and wraps up to maxCount output
 * rows as child-entity records.
 */
package com.garnolor.nme.dqc.external;

import com.garnolor.dqc.tasks.common.online.IRecordCacheInputStep;
import com.garnolor.dqc.tasks.common.online.IRecordCacheOutputStep;
import com.garnolor.dqc.tasks.common.online.ProcessingException;
import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.external.INmeExternalDataProvider;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.trans.INmeExternalDataResult;
import com.garnolor.nme.core.model.trans.INmeExternalMasterRecord;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.pool.ReloadablePlanPool;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.util.NmeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ExternalDataProviderConfig implements INmeExternalDataProvider {

    private String planFileName;
    /**
     * Empty defaults mean no column input and no relationship inputs are built. Neither array may
     * be set to null, because NmePlanInputHelper reads its length and iterates over it.
     */
    private ColumnBean[] columns = new ColumnBean[0];
    private RelationshipBean[] relationships = new RelationshipBean[0];

    public ExternalDataProviderConfig() {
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
    public INmeExternalData create(INmeDataModel dataModel, INmeMasterEntity parentEntity, INmeMasterEntity childEntity, INmeConfigContext ctx) throws NmeConfigException {
        // A missing plan file fails here, at configuration time, with NmeConfigException, before
        // any pool exists.
        NmeConfigUtil.assertFileExists(planFileName, "File for get data in external relationship does not exist.", ctx);

        // One pool is built for each created data object, and getData takes a runner from it on
        // every call.
        ReloadablePlanPool reloadablePlanPool = new ReloadablePlanPool(planFileName, ctx);

        return new NmeExternalData(dataModel, reloadablePlanPool, parentEntity, childEntity);
    }

    /**
     * This is an inner class, not a static one, so it sees the enclosing config's current columns
     * and relationships.
     */
    private class NmeExternalData implements INmeExternalData {
        /**
         * The plan's step names and metadata fields. The metadata steps are named "metadata.in"
         * and "metadata.out", and a plan need not define them.
         */
        private static final String OUT = "out";
        private static final String METADATA = "metadata";
        private static final String COL_COUNT = "count";
        private static final String COL_TOTAL_COUNT = "totalCount";
        private static final String COL_EXCEPTION = "exception";

        private final INmeDataModel dataModel;
        private final ReloadablePlanPool reloadablePlanPool;
        private final INmeMasterEntity parent;
        private final INmeMasterEntity child;

        private NmeExternalData(INmeDataModel dataModel, ReloadablePlanPool reloadablePlanPool, INmeMasterEntity parent, INmeMasterEntity child) {
            this.dataModel = dataModel;
            this.reloadablePlanPool = reloadablePlanPool;
            this.parent = parent;
            this.child = child;
        }

        @Override
        public INmeExternalDataResult getData(long id, int maxCount) throws NmeException {
            // Both start as null so that the finally block can tell what was actually acquired.
            INmeOnlineTransaction transaction = null;
            IPlanRunner runner = null;
            try {
                transaction = dataModel.createTransaction();
                runner = reloadablePlanPool.getRunner();

                INmeMasterRecord rec = transaction.getMasterAccessor(parent).findFirst(NmeSearch.byId(id));

                // The parent record is the single root of the input tree, and it is wrapped
                // because the helper works on collections.
                Collection<INmeRecordBase> masterRecords = Collections.singleton(rec);
                // Parent columns go to input "in", and related records go to "in.<relName>" and
                // deeper paths.
                NmePlanInputHelper.addDataInputs(runner, masterRecords, NmePlanInputHelper.IN, columns, parent, relationships);
                // The metadata must be added before run, together with the data inputs.
                addMetadata(maxCount, runner);
                runner.run();

                IRecordCacheOutputStep out = runner.getOutput(OUT);
                // The default total is the plan's full output count, which can exceed the number
                // of records returned.
                long resultCount = out.getRecordCount();
                Collection<INmeExternalMasterRecord> records = new ArrayList<>();
                StepDataRecord record;
                // The null check runs before the count check, so once maxCount rows are taken, one
                // more row is read and dropped. A maxCount of 0 or less adds no records.
                for (int count = 0; (record = out.getDataRecord()) != null && count < maxCount; count++) {
                    records.add(createRecord(record));
                }

                String exceptionMessage = null;
                // If the plan defines a metadata output, its first row replaces the total count
                // and supplies the error message.
                IRecordCacheOutputStep output = runner.getOutput(METADATA + NmePlanInputHelper.DELIMITER + OUT);
                if (output != null) {
                    StepDataRecord metadataRecord = output.getDataRecord();
                    if (metadataRecord != null) {
                        resultCount = (Long)EntityColumnType.LONG_INT.fromObject(metadataRecord.getValue(COL_TOTAL_COUNT));
                        exceptionMessage = (String)EntityColumnType.STRING.fromObject(metadataRecord.getValue(COL_EXCEPTION));
                    }
                }

                return new NmeExternalDataResult(records, resultCount, exceptionMessage);
            } catch (Exception e) {
                return new NmeExternalDataResult(Collections.<INmeExternalMasterRecord>emptyList(), -1L,
                        "Load external data fail during execute plan: " + e.getMessage());
            } finally {
                // The runner is disposed first, and then the transaction is closed only if it was
                // created.
                DisposableHolder.safeDispose(runner);
                if (transaction != null) {
                    transaction.close();
                }
            }
        }

        /**
         * Passes maxCount to the plan as field "count" on the "metadata.in" step. Plans without
         * that step skip it and still run.
         */
        private void addMetadata(int maxCount, IPlanRunner runner) throws ProcessingException {
            IRecordCacheInputStep metadataInput = runner.getInput(METADATA + NmePlanInputHelper.DELIMITER + NmePlanInputHelper.IN);
            if (metadataInput != null) {
                StepDataRecord metadataRecord = new StepDataRecord();
                metadataRecord.setValue(COL_COUNT, maxCount);
                metadataInput.addDataRecord(metadataRecord);
            }
        }

        /**
         * Holds the collection it is given as is. A total of -1 together with a message marks a
         * failed load.
         */
        private class NmeExternalDataResult implements INmeExternalDataResult {
            private final Collection<INmeExternalMasterRecord> records;
            private final long totalCount;
            private final String errorMessage;

            private NmeExternalDataResult(Collection<INmeExternalMasterRecord> records, long totalCount, String errorMessage) {
                this.records = records;
                this.totalCount = totalCount;
                this.errorMessage = errorMessage;
            }

            @Override
            public Collection<INmeExternalMasterRecord> getRecords() {
                return records;
            }

            @Override
            public long getTotalCount() {
                return totalCount;
            }

            @Override
            public String getErrorMessage() {
                return errorMessage;
            }
        }

        /**
         * Wraps one output row as a record of the child entity. Each getValue looks up the child
         * column and converts the raw value with that column's type on every call.
         */
        private INmeExternalMasterRecord createRecord(final StepDataRecord out) {
            return new INmeExternalMasterRecord() {

                @Override
                public INmeMasterEntity getEntity() {
                    return child;
                }

                @Override
                public Object getValue(String columnName) {
                    INmeMasterColumn columnByName = child.getColumnByName(columnName);
                    return columnByName.getType().fromObject(out.getValue(columnName));
                }
            };
        }
    }
}
