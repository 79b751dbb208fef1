/*
 * Runs a matching step from a loaded plan over the records of one master entity, so that master
 * records that match each other get linked through a duplicate_id column. The constructor borrows
 * a runner once to find the matching step by name and the instance columns it needs. Each batch
 * run takes a fresh runner, wires in persistence and an output receiver, and feeds qualifying
 * master records one at a time into the matching core before running it. Output rows then become
 * column maps for the accessor. Records left out of the output are rewritten, and duplicate_id
 * links that point at deleted masters are regrouped onto the lowest remaining id. The online path
 * matches the transaction's temporary records in one batch and writes the results straight back
 * into them.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.IRecordReceiver;
import com.garnolor.mdu.IMdUnifyCore;
import com.garnolor.mdu.IMduProcessorProvider;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeActionUtil;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.IPlanRunnerProvider;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;
import com.garnolor.nme.internal.dqc.pool.ReloadablePlanPool;
import com.garnolor.nme.io.DisposableHolder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Matches the master records of one master entity against each other.
 */
public class MduMasterMatchingOperation implements INmeConsolidationAction {

    private final INmeMasterEntity entity;
    private final INmeInstanceEntity instanceEntity;
    /**
     * Resolved once in the constructor from the step's required and partition columns; both batch
     * and online input mapping read from it.
     */
    private final List<INmeColumnBase> inputColumns;
    /**
     * Name of the plan column carrying the master id; on batch output it is renamed to
     * duplicate_id.
     */
    private final String masterIdColumn;

    /**
     * The single LONG_INT duplicate_id output column handed to every MduAccessor built in execute.
     */
    private final List<MduMatchingOperation.MduOutputColumn> accOutputColumns = Collections.singletonList(new MduMatchingOperation.MduOutputColumn("duplicate_id", EntityColumnType.LONG_INT, false));

    /**
     * Every runner taken from this pool is handed back through DisposableHolder.safeDispose, as
     * the constructor and both execute paths do.
     */
    private final IPlanRunnerProvider planRunnerProvider;


    /**
     * Looks the step up eagerly, so a plan without a step named like the consolidation's matching
     * fails here with NmeException rather than at run time.
     */
    public MduMasterMatchingOperation(String planFileName, INmeMasterEntity entity, INmeConfigContext ctx) throws NmeException {
        this.entity = entity;
        this.instanceEntity = entity.getConsolidation().getCorrespondingInstanceEntity();

        this.planRunnerProvider = new ReloadablePlanPool(planFileName, ctx);

        INmeMatchingOperation.INmeMatchingColumns matching = entity.getConsolidation().getMatching();
        this.masterIdColumn = matching.getMasterIdColumn();

        IPlanRunner runner = null;

        try {
            runner = planRunnerProvider.getRunner();

            IMduProcessorProvider processorProvider = findMatchingStep(runner, matching.getName());
            inputColumns = findInputColumns(processorProvider, ctx.getLogger());
        } finally {
            // Runs even when the lookup throws, so the borrowed runner is always released.
            DisposableHolder.safeDispose(runner);
        }
    }

    /**
     * Reports the creation action of every column whose origin is MASTER or COPY_MASTER; columns
     * without such an action (null id) are skipped.
     */
    @Override
    public Set<String> getRequiredActions() {
        Set<String> ret = new HashSet<>();
        for(INmeMasterColumn col : entity.getColumns()) {
            if (col.getOrigin() != MasterColumnOrigin.MASTER && col.getOrigin() != MasterColumnOrigin.COPY_MASTER) {
                continue;
            }
            String actionId = NmeActionUtil.getColumnCreationAction(entity, col);
            if (actionId != null) {
                ret.add(actionId);
            }
        }
        return ret;
    }

    @Override
    public Set<String> getProvidedActions() {
        // Provides exactly one action: the entity's named action for the MATCH origin.
        return Collections.singleton(NmeActionUtil.getNamedAction(entity, MasterColumnOrigin.MATCH.name()));
    }



    @Override
    public void execute(INmeBatchTransaction trans, INmeProgressReporter progress, INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        INmeBatchMasterAccessor masterAccessor = trans.getMasterAccessor(entity);

        // An empty master holder ends the run before any runner or storage is taken, leaving only
        // the SKIPPED detail.
        if (masterAccessor.getRecordHolder().getRecordCount() == 0) {
            progress.setDetail("SKIPPED");
            return;
        }

        IPlanRunner runner = null;
        RecordReceiver recordReceiver = null;
        INmeBatchInstanceAccessor instanceAccessor = trans.getInstanceAccessor(instanceEntity);
        MduAccessor accessor = new MduAccessor(trans, instanceEntity, instanceAccessor, masterAccessor, accOutputColumns,taskExecutionCtx.getPersistenceAccessMode());

        try {
            runner = planRunnerProvider.getRunner();

            IMduProcessorProvider processorProvider = findMatchingStep(runner, entity.getConsolidation().getMatching().getName());

            MduMasterPersistence pers = new MduMasterPersistence(trans, instanceEntity,accessor,taskExecutionCtx.isNoMatchMode(),processorProvider.geRecordFormat(),getRequiredColumns(processorProvider),processorProvider.getName());
            processorProvider.setPersistence(pers);

            // Output rows land in transaction storage during process, and are read back only after
            // the core is reset.
            recordReceiver = new RecordReceiver(trans, processorProvider.geRecordFormat());
            processorProvider.setOutput(recordReceiver);
            processorProvider.disableProposals();

            IMdUnifyCore core = processorProvider.getMatchingCore();

            // Insertion must come before process: the core only matches what was submitted through
            // processBatch.
            insertRecords(masterAccessor, accessor, core,processorProvider.geRecordFormat());
            core.process();
            core.reset();

            processOutputsRecords(recordReceiver.getRecords(), masterAccessor, accessor,processorProvider.geRecordFormat(),taskExecutionCtx);

            // Runs after the matching output is applied, so regrouping works on the records as
            // rewritten above.
            recalculateDuplicateIds(trans, masterAccessor);

        }
        catch(Exception e) {
            // Any failure, checked or unchecked, surfaces as NmeException with the cause kept.
            throw new NmeException(e.getMessage(), e);
        }
        finally {
            // Runner, accessor and receiver are disposed together whether the run succeeded or
            // not.
            DisposableHolder.safeDispose(new IDisposableHandler[]{runner, accessor, recordReceiver});
        }
    }

    private void insertRecords(INmeBatchMasterAccessor masterAccessor, MduAccessor repoAcc, IMdUnifyCore core, IRecordFormat format) throws Exception {

        // Streams every master record; insertRecord decides which ones reach the core.
        for(INmeBatchMasterRecord record : masterAccessor.getRecordHolder().openReader()) {
            insertRecord(record, repoAcc, core, format);
        }
    }

    /**
     * Only records whose getNature is true are matched. The row's id is set to the master id so
     * output rows can be tied back, and the record is registered with the accessor before the core
     * sees it.
     */
    private void insertRecord(INmeBatchMasterRecord record, MduAccessor repoAcc, IMdUnifyCore core, IRecordFormat format) throws Exception {
        if (record.getNature()) {
            IRecord inputRec = format.createNewRecord();
            inputRec.setRecordId(record.getId());

            Map<String, Object> recordData = mapMatchingValues(record);
            mapRecordColumns(inputRec, format, recordData);

            repoAcc.addMasterRecord(record.getId(), record);

            IRecord[] batch = new IRecord[1];
            batch[0] = inputRec;
            core.processBatch(batch);
        }
    }

    private IMduProcessorProvider findMatchingStep(IPlanRunner runner, String name) throws NmeException {
        // Steps are compared by their own getName, not by map key; the first match in iteration
        // order wins.
        Map<String, IMduProcessorProvider> steps = runner.getSteps(IMduProcessorProvider.class);
        for(Map.Entry<String, IMduProcessorProvider> step : steps.entrySet()) {
            if (name.equals(step.getValue().getName())) {
                return step.getValue();
            }
        }
        //Matching not found
        throw new NmeException("Matching not configured");
    }


    /**
     * Fills the record by position, in format column order, looking each name up in the map. A
     * name absent from the map is converted from null; for example, format columns [name, city]
     * with map {city: "X"} set position 0 from null and position 1 from "X".
     */
    private void mapRecordColumns(IRecord inputRec, IRecordFormat format, Map<String, Object> columns) {
        int i = 0;
        for(ColumnInfo column : format.getColumns()) {
            inputRec.internalSet(i, PlanColumnHelper.toDqcType(columns.get(column.getName())));
            i++;
        }
    }

    /**
     * Turns each output row into a column map for the accessor, then rewrites every master record
     * the matching did not return, and lets the accessor apply the writer.
     */
    private void processOutputsRecords(INmeRecordStorage<IRecord> output, INmeBatchMasterAccessor acc, MduAccessor repoAcc, IRecordFormat format,INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
        Set<Long> usedRecords = new HashSet<>();

        INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> masWriter = acc.getRecordHolder().openWriter();
        for(IRecord record : output.createReader()) {
            Map<String, Object> columns = new HashMap<>();
            int i = 0;
            for(ColumnInfo column : format.getColumns()) {
                // The master id value must be a BigInteger or null here, or the cast fails. It is
                // stored under duplicate_id, and is cleared when it is 0 or equals the row's own
                // id. For example, row 42 with master id 42 gets null, since it is its own master;
                // master id 17 gives duplicate_id 17.
                if (column.getName().equals(masterIdColumn)) {
                    BigInteger val = (BigInteger)record.internalGet(i);
                    if (val != null) {
                        long valL = val.longValue();
                        if (valL == 0 || record.getRecordId() == valL) {
                            val = null;
                        }
                    }
                    columns.put("duplicate_id", val);
                }
                else {
                    columns.put(column.getName(), record.internalGet(i));
                }
                i++;
            }
            repoAcc.addOutputRecord(record.getRecordId(), columns);

            // Remembered so the second pass below does not write the same record again.
            usedRecords.add(record.getRecordId());
        }

        // Records with no output row keep their data but are stamped with the running identity
        // before being written.
        for(INmeBatchMasterRecord rec : acc.getRecordHolder().openReader()) {
            if (!usedRecords.contains(rec.getId())) {
                rec.setModifiedBy(taskExecutionCtx.getIdentity().getName());
                masWriter.addRecord(rec);
            }
        }

        repoAcc.processUpdateMaster(masWriter);
    }


    /**
     * Fills each input column from the authoring rules. The master id column carries the existing
     * duplicate_id, or the record's own id when none is set: record 42 with no duplicate_id sends
     * 42, and with duplicate_id 17 it sends 17.
     */
    private Map<String, Object> mapMatchingValues(INmeBatchMasterRecord record) {
        Map<String, Object> map = new HashMap<>();

        for (INmeColumnBase column : inputColumns) {
            map.put(column.getName(), entity.getAuthoring().getMatchingColumn(column.getName(), record));
        }

        Long id = (Long) record.getValue("duplicate_id");
        if (id == null) {
            id = record.getId();
        }
        map.put(masterIdColumn, id);

        // Only records inserted in this transaction get the rematch flag set to true; for others
        // the flag is absent from the map and is mapped from null.
        if (record.getChangeType() == RecordChangeType.INSERT) {
            map.put(entity.getConsolidation().getMatching().getRematchFlagColumn(), true);
        }

        return map;
    }

    private Map<String, RuntimeDataType> getRequiredColumns(IMduProcessorProvider pp) {
        Map<String, RuntimeDataType> requiredColumns = new HashMap<>(pp.getRequiredColumns());
        // Partition columns are added last, so on a shared name their type replaces the required
        // one.
        requiredColumns.putAll(pp.getPartitionColumns());

        return requiredColumns;
    }

    /**
     * Repairs duplicate links that point at masters deleted in this transaction. Former duplicates
     * of each deleted master are gathered from existing storage through the in-list and from the
     * holder. A joiner groups them by the deleted id. Each group is then relinked onto its lowest
     * id, for example deleted 5 with duplicates 9, 7 and 12 makes 7 a master and points 9 and 12
     * at 7.
     */
    private void recalculateDuplicateIds(INmeBatchTransaction trans, INmeBatchMasterAccessor masterAccessor) throws NmeException {
        // Looks up existing records whose duplicate_id equals any requested id.
        INmeUnorderedInList<INmeBatchMasterRecord> inlist = masterAccessor.createUnorderedDbInList("duplicate_id", SearchScope.EXISTING);
        Set<Long> deletedRecords = new HashSet<>();
        for(INmeBatchMasterRecord record : masterAccessor.getRecordHolder().openReader()) {
            if (record.getChangeType() == RecordChangeType.DELETE) {
                inlist.addRequest(record.getId());
                deletedRecords.add(record.getId());
            }
        }

        // Holds records keyed by the deleted master's id in slot 0, serialized with the master
        // accessor's serializer.
        INmeRecordJoiner<Long> joiner = trans.createGenericJoiner(Long.class,new ISerializer[]{masterAccessor.getSerializer()});

        for(INmeBatchMasterRecord record : inlist.getMatched()) {
            Long duplicateId = (Long) record.getValue("duplicate_id");

            joiner.addRecord(duplicateId, 0, record);
        }

        // Released once its matches are in the joiner.
        inlist.dispose();

        for(INmeBatchMasterRecord record : masterAccessor.getRecordHolder().openReader()) {
            Long duplicateId = (Long) record.getValue("duplicate_id");

            if (duplicateId != null && deletedRecords.contains(duplicateId)) {
                joiner.addRecord(duplicateId, 0, record);
            }
        }

        INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer = masterAccessor.getRecordHolder().openWriter();

        // Rewound so getNext reads from the first key.
        joiner.rewind();

        INmeRecordJoiner.Joined<Long> joined;
        while((joined = joiner.getNext()) != null) {
            // Slot 0 is the only slot filled by addRecord above.
            INmeBatchMasterRecord[] group = new INmeBatchMasterRecord[joined.data[0].length];
            for(int i = 0; i < group.length; i++) {
                group[i] = (INmeBatchMasterRecord) joined.data[0][i];
            }

            // A lone former duplicate has no partner left, so it becomes a master with no
            // duplicate_id.
            if (group.length == 1) {
                group[0].setValue("duplicate_id", null);
            } else {
                recalculateDuplicateIdsInGroup(group);
            }

            for (INmeBatchMasterRecord record : group) {
                writer.addRecord(record);
            }
        }

        DisposableHolder.safeDispose(joiner);

        // Records already written through a group are skipped, so each is written once.
        for(INmeBatchMasterRecord record : masterAccessor.getRecordHolder().openReader()) {
            Long duplicateId = (Long) record.getValue("duplicate_id");
            if (duplicateId != null && deletedRecords.contains(duplicateId)) {
                continue;
            }
            writer.addRecord(record);
        }

        writer.close();
    }

    /**
     * Expects a non-empty group; the record with the lowest id becomes the master and every other
     * record points at it.
     */
    private void recalculateDuplicateIdsInGroup(INmeBatchMasterRecord[] group) {
        INmeBatchMasterRecord minIdRecord = group[0];

        for(int i = 1; i < group.length; i++) {
            if (group[i].getId() < minIdRecord.getId()) {
                minIdRecord = group[i];
            }
        }

        minIdRecord.setValue("duplicate_id", null);
        for(INmeBatchMasterRecord record : group) {
            if (record != minIdRecord) {
                record.setValue("duplicate_id", minIdRecord.getId());
            }
        }
    }

    @Override
    public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException {
        IPlanRunner runner = planRunnerProvider.getRunner();

        MduROAccessor repoAcc = new MduROAccessor(trans, instanceEntity);

        IMduProcessorProvider pp = findMatchingStep(runner, entity.getConsolidation().getMatching().getName());
        IRecordFormat format = pp.geRecordFormat();

        MduROPersistence pers = new MduROPersistence(instanceEntity,repoAcc,format,getRequiredColumns(pp),pp.getName());

        pp.setPersistence(pers);

        RecordReceiverOnline recordReceiver = new RecordReceiverOnline();

        pp.setOutput(recordReceiver);
        pp.disableProposals();

        INmeMasterAccessor masterAccessor = trans.getMasterAccessor(entity);

        IRecord[] inputRecs = new IRecord[masterAccessor.getTemporaryRecords().size()];

        // With no temporary records, the runner and accessor are released and nothing is matched.
        if (inputRecs.length == 0) {
            DisposableHolder.safeDispose(runner);
            repoAcc.dispose();
            return;
        }

        int j = 0;
        for(INmeMutableMasterRecord rec : masterAccessor.getTemporaryRecords()) {
            Map<String, Object> columns = mapMatchingValues(rec);

            IRecord inputRec = format.createNewRecord();

            inputRec.setRecordId(rec.getId());

            mapRecordColumns(inputRec, format, columns);

            inputRecs[j] = inputRec;
            j++;
        }

        try {
            IMdUnifyCore core = pp.getMatchingCore();

            core.processBatch(inputRecs);

            core.process();

            core.reset();

            List<IRecord> output = recordReceiver.getRecords();
            if (output.size() == 0) {
                // Returning here still passes through finally, so resources are released.
                return;
            }

            processOnlineOutputRecords(output, masterAccessor, format);
        }
        catch (Exception e) {
            // Only the message is kept; the cause is not attached.
            throw new NmeException(e.getMessage());
        } finally {
            DisposableHolder.safeDispose(runner);
            repoAcc.dispose();
        }
    }

    /**
     * Copies each output row onto the temporary record with the same id, and checks that each
     * record appears exactly once. A row id of -1 or a grouping value that is neither BigInteger
     * nor String is rejected. Setting a map entry to null marks a record as seen, so a repeated
     * id, or an id not among the temporary records, is reported as a duplicate. Any entry left
     * non-null at the end had no output row.
     */
    private void processOnlineOutputRecords(List<IRecord> output, INmeMasterAccessor acc, IRecordFormat format) throws NmeExecutionException {
        Map<Long, INmeMutableMasterRecord> recs = new HashMap<>();
        for(INmeMutableMasterRecord rec : acc.getTemporaryRecords()) {
            recs.put(rec.getId(), rec);
        }
        int masterIdPosition = format.getColumnPosition(entity.getConsolidation().getGroupingColumn());

        for(IRecord record : output) {
            Object masterIdO = record.internalGet(masterIdPosition);

            long id = record.getRecordId();

            if (id == -1) {
                throw new NmeExecutionException("Output record in {0} does not contain an id.", new Object[]{toString()});
            }

            if (!(masterIdO instanceof BigInteger) && !(masterIdO instanceof String)) {
                throw new NmeExecutionException("Output record in {0} does not contain a master_id of type LONG or STRING.", new Object[]{toString()});
            }

            // Parses through the text form, so a String grouping value must be a valid long.
            Long masterId = Long.valueOf(masterIdO.toString());

            INmeMutableMasterRecord rec = recs.get(record.getRecordId());

            if (rec == null) {
                throw new NmeExecutionException("Duplicate record {0} found in the output of {1}.", new Object[]{record.getRecordId(), toString()});
            }

            recs.put(rec.getId(), null);

            // Only columns that exist on the master entity are copied, each converted by that
            // column's type.
            for(ColumnInfo col : record.getRecordFormat().getColumns()) {
                String colName = col.getName();
                int pos = record.getRecordFormat().getColumnPosition(colName);

                INmeMasterColumn columnByName = entity.getColumnByName(colName);

                if (columnByName != null) {
                    Object value = columnByName.getType().fromObject(record.internalGet(pos));

                    rec.setValue(colName, value);
                }
            }

            // Set after the column copy, so the parsed grouping value replaces any value copied
            // under the same name.
            rec.setValue(entity.getConsolidation().getGroupingColumn(), masterId);
        }

        for(Map.Entry<Long, INmeMutableMasterRecord> ent : recs.entrySet()) {
            if (ent.getValue() != null) {
                throw new NmeExecutionException("Record {0} not found in output of {1}.", new Object[]{ent.getKey().toString(), toString()});
            }
        }
    }

    private Map<String, Object> mapMatchingValues(INmeMutableMasterRecord record) {
        Map<String, Object> map = new HashMap<>();

        for (INmeColumnBase column : inputColumns) {
            map.put(column.getName(), entity.getAuthoring().getMatchingColumn(column.getName(), record));
        }

        return map;
    }


    /**
     * Maps each required or partition column name to an instance column. eng_source_system maps to
     * the engine system column constant; any other name that the instance entity cannot resolve is
     * logged and left out, and so it is later mapped from null.
     */
    private List<INmeColumnBase> findInputColumns(IMduProcessorProvider processorProvider, ILogger logger) {
        ArrayList<INmeColumnBase> cols = new ArrayList<>();

        for(String columnName : getRequiredColumns(processorProvider).keySet()) {
            Object o;
            if ("eng_source_system".equals(columnName)) {
                o = INmeInstanceEntity.COL_ENG_SYSTEM;
            } else {
                o = instanceEntity.getColumnByName(columnName);
            }

            if (o != null) {
                cols.add((INmeColumnBase) o);
            }
            else {
                logger.warn("Column " + columnName + " is not mappable in " + this);
            }
        }

        return cols;
    }

    @Override
    public Collection<INmeEntityBase> getReadEntities() {
        return Collections.emptyList();
    }

    @Override
    public Collection<INmeEntityBase> getWrittenEntities() {
        return Collections.singletonList((INmeEntityBase)entity);
    }

    @Override
    public NmeRestartColumnPair[] getRestartColumns() {
        return null;
    }

    /**
     * Used in warnings and execution error messages to name the entity being matched.
     */
    @Override
    public String toString() {
        return "MasterMatch("+entity.getView().getName()+"."+entity.getName()+")";
    }

    /**
     * Collects batch output in transaction storage serialized with the step's record format.
     */
    private static class RecordReceiver implements IRecordReceiver, IDisposableHandler {

        private final INmeRecordStorage<IRecord> records;

        private RecordReceiver(INmeBatchTransaction tran, IRecordFormat format) {
            records = tran.createGenericStorage(format.serializer());
        }

        @Override
        public void submitRecord(IRecord record) {
            try {
                records.addRecord(record);
            } catch (NmeException e) {
                // submitRecord cannot throw checked exceptions, so storage failures travel
                // unchecked and are rewrapped by execute's catch.
                throw new WrappingRuntimeException(e);
            }
        }

        @Override
        public void finish() {

        }

        public INmeRecordStorage<IRecord> getRecords() {
            return records;
        }

        @Override
        public void dispose() throws Exception {
            if (records != null) {
                records.dispose();
            }
        }
    }

    /**
     * Keeps online output in memory; there is nothing to dispose.
     */
    private static class RecordReceiverOnline implements IRecordReceiver {
        private final List<IRecord> records = new ArrayList<>();

        @Override
        public void submitRecord(IRecord record) {
            records.add(record);
        }

        @Override
        public void finish() {
        }

        public List<IRecord> getRecords() {
            return records;
        }
    }
}
