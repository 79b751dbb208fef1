/*
 * Shared base for entity delta processors: it splits the selected columns into delta and non-delta
 * columns and supplies the per-record steps that subclasses chain together. prepareInList checks
 * identities and fills the in-list and duplicate detector. For each record,
 * readAndProcessCreateOrDeleteRecord turns change_type into creation, reactivation, deactivation
 * or deletion of the matched instance record; computeSourceTimestamp applies the timestamp check;
 * and updateActiveOrDirtyColumns copies values and hands dirty records to the writer. The optional
 * EntityInfoAdd callback lets callers observe each record's active state and timestamp.
 */
package com.garnolor.nme.internal.engine.batch.load;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.batch.NmeColumnSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class BaseEntityDeltaProcessor implements IEntityDeltaProccessor {

    public static final String ATT_CHANGE_TYPE = "change_type";
    private static final String CHG_ALL_VALUES = "IUD";

    protected final INmeInstanceEntity entity;
    private final NmeColumnSelector ignoredCols;
    /**
     * Selected columns not chosen by ignoredCols; their values are copied whenever the record is
     * active.
     */
    protected final List<INmeInstanceColumn> deltaColumns = new ArrayList<>();
    /**
     * Selected columns chosen by ignoredCols; they are copied only for records that are active and
     * already dirty, so they never decide whether a record is written.
     */
    protected final List<INmeInstanceColumn> nonDeltaColumns = new ArrayList<>();
    private final INmeSourceSystem sourceSystem;
    protected final SourceDeletionStrategy deletionStrategy;
    /**
     * The full column list, passed unsplit to the restart record processor.
     */
    protected final Collection<INmeInstanceColumn> selectedColumns;

    public BaseEntityDeltaProcessor(INmeInstanceEntity entity, INmeSourceSystem sourceSystem, NmeColumnSelector ignoredCols, SourceDeletionStrategy deletionStrategy, Collection<INmeInstanceColumn> selectedColumns) {
        this.entity = entity;
        this.sourceSystem = sourceSystem;
        this.deletionStrategy = deletionStrategy;
        this.selectedColumns = selectedColumns;
        this.ignoredCols = ignoredCols;

        // Every selected column lands in exactly one of the two lists, and a column outside
        // selectedColumns is never copied.
        for (INmeInstanceColumn column : selectedColumns) {
            if (ignoredCols.isSelected(column)) {
                nonDeltaColumns.add(column);
            } else {
                deltaColumns.add(column);
            }
        }
    }

    @Override
    public INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider.INmeRestartRecordProcessor<INmeBatchInstanceRecord> createRestartRecordProcessor(INmeBatchTransaction tran) throws NmeException {
        // The restart processor gets the same entity, ignored-column selector, deletion strategy
        // and column list as this processor.
        return new StandardBatchProcBase.StandardRestartRecordProcessor(tran, getEntity(), ignoredCols, deletionStrategy, selectedColumns);
    }

    @Override
    public INmeInstanceEntity getEntity() {
        return entity;
    }

    public enum ChangeType {
        INSERT, UPDATE, DELETE
    }

    protected Map<String, Object> createBasicSearchConstraints() {
        Map<String, Object> search = new HashMap<>();
        // Without a source system the map stays empty, so no eng_source_system constraint is set.
        if (sourceSystem != null) {
            search.put("eng_source_system", sourceSystem);
        }
        return search;
    }

    /**
     * Update the values of delta columns.
     */
    protected void updateDeltaColumns(INmeBatchInstanceRecord rec, Map<String, Object> recordData) {
        // Values are looked up by column name, so a column with no key in recordData is set to
        // null.
        for (INmeInstanceColumn col : deltaColumns) {
            String colName = col.getName();
            rec.setValue(colName, recordData.get(colName));
        }
    }
    /**
     * Update the values of non-delta columns. All columns not included in the {@link #deltaColumns} list.
     */
    protected void updateNonDeltaColumns(INmeBatchInstanceRecord rec, Map<String, Object> recordData) {
        for (INmeInstanceColumn col : nonDeltaColumns) {
            String colName = col.getName();
            rec.setValue(colName, recordData.get(colName));
        }
    }

    /**
     * Reads the whole storage once, making one in-list request per record in read order, which
     * later passes rely on for their indexes. For example, origin "A" and source_id "42" add
     * request "42" and detector item "A:42", so the same source_id under another origin is not a
     * duplicate.
     */
    protected void prepareInList(INmeRecordStorage<Map<String, Object>> records,
                                 INmeDuplicateDetector<String> dupDet,
                                 INmeOrderedInList<INmeBatchInstanceRecord> inList)
            throws NmeException {
        for (Map<String, Object> map : records.createReader()) {
            // The casts throw ClassCastException if either attribute is not a String.
            String srcId = (String) map.get("source_id");
            String origin = (String) map.get("origin");
            // check if we have source_id and origin
            if ((srcId == null) || (origin == null)) {
                throw new NmeExecutionException("Missing identity on loaded {0} record: source_id = ''{1}'', origin = ''{2}''",
                        entity.getName(), srcId, origin);
            }
            // Checking the origin here makes an unknown origin fail before any record is changed.
            INmeOriginId originId = entity.getOriginIdByName(origin);
            if (originId == null) {
                throw new NmeExecutionException("'" + origin + "' is not a valid origin for a " + entity.getName() + " record");
            }
            inList.addRequest(srcId);
            dupDet.addItem(origin + ":" + srcId);
        }
    }

    // find matching record
    protected INmeBatchInstanceRecord readMatchingRecord(INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList, long idx, INmeOriginId origin) throws NmeException {
        // Rows matched for request idx can carry several origins, because the in-list is keyed on
        // source_id only; origin ids are compared by identity, the first row holding the same
        // origin object wins, and null means none.
        for (INmeBatchInstanceRecord rec : matchedList.getItems(idx)) {
            if (rec.getOriginId() == origin) {
                return rec;
            }
        }
        return null;
    }

    protected ChangeType resolveChangeType(Map<String, Object> recordData) throws NmeException {
        // For example, "U" gives UPDATE, while "u", "IU", "" or a non-String value throw
        // NmeExecutionException; a missing value also throws, naming the record's source_id and
        // origin.
        Object val = recordData.get(ATT_CHANGE_TYPE);
        if (val == null) {
            throw new NmeExecutionException("Change type not defined on " + entity.getName() + " record: source_id = " +
                    "'" + recordData.get("source_id") + "', origin = '" + recordData.get("origin") + "'");
        }
        if (!(val instanceof String)) {
            throw new NmeExecutionException("change_type input attribute is not a string in " + entity.getName() + " input");
        }
        String str = (String) val;
        if ((str.length() != 1) || (CHG_ALL_VALUES.indexOf(str) < 0)) {
            throw new NmeExecutionException("Invalid change_type value " + "'" + str + "" +
                    "' on " + entity.getName() + " record: source_id = " +
                    "'" + recordData.get("source_id") + "', origin = '" + recordData.get("origin") + "'");
        }
        if ("D".equals(str)) {
            return ChangeType.DELETE;
        }
        if ("I".equals(str)) {
            return ChangeType.INSERT;
        }
        if ("U".equals(str)) {
            return ChangeType.UPDATE;
        }
        // The check above limits str to I, U or D, so this is reached only if CHG_ALL_VALUES gains
        // a letter that has no branch here.
        throw new IllegalStateException("Unhandled change type '" + str + "'");
    }

    protected void updateActiveOrDirtyColumns(INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer,
                                              Map<String, Object> recordData, INmeBatchInstanceRecord rec) throws NmeException {
        // update the columns
        if (rec.isActive()) {
            updateDeltaColumns(rec, recordData);
        }
        if (rec.isDirty()) {
            if (rec.isActive()) {
                updateNonDeltaColumns(rec, recordData);
            }
            writer.addRecord(rec);
        }
    }

    /**
     * Overload with no EntityInfoAdd callback.
     */
    protected boolean computeSourceTimestamp(Optional<Date> batchSourceTimestamp, Map<String, Object> recordData, INmeBatchInstanceRecord rec) throws NmeException {
        return computeSourceTimestamp(batchSourceTimestamp, recordData, rec, Optional.empty());
    }

    protected boolean computeSourceTimestamp(Optional<Date> batchSourceTimestamp, Map<String, Object> recordData, INmeBatchInstanceRecord rec, Optional<EntityInfoAdd> entityInfoOpt) throws NmeException {
        // source_timestamp must be a Date or absent; any other type throws ClassCastException.
        Date sourceTimestamp = (Date) recordData.get("source_timestamp");

        // The record's own timestamp takes precedence, and the batch timestamp fills in only when
        // it is null; if both are missing, null goes to the check.
        if (batchSourceTimestamp.isPresent() && (sourceTimestamp == null)) {
            // use source timestamp from the batch if not available on the record
            sourceTimestamp = batchSourceTimestamp.get();
        }

        // skip the record if the source timestamp is older than the current one
        if (entityInfoOpt.isPresent()) {
            // Reports the record's active state and the timestamp it is checked with, whatever the
            // timestamp check returns.
            entityInfoOpt.get().add(rec.isActive(), sourceTimestamp);
        }
        // The result of checkAndUpdateSourceTimestamp is passed on unchanged, and false tells the
        // caller to drop the record.
        if (!rec.checkAndUpdateSourceTimestamp(sourceTimestamp)) {
            return false;
        }
        return true;
    }

    protected INmeBatchInstanceRecord readAndProcessCreateOrDeleteRecord(INmeBatchInstanceAccessor acc,
                                                                       INmeOrderedInList.INmeMatchedInList<INmeBatchInstanceRecord> matchedList,
                                                                       long index,
                                                                       Map<String, Object> recordData,
                                                                       INmeOriginId origin,
                                                                       String srcId,
                                                                       Optional<EntityInfoAdd> entityInfoOpt) throws NmeException {
        // resolve what it will do
        ChangeType chg = resolveChangeType(recordData);
        // see if there is a record
        INmeBatchInstanceRecord rec = readMatchingRecord(matchedList, index, origin);
        if (rec == null) {
            if (chg == ChangeType.DELETE) {
                // there is no entry in the instance, no action needed
                if (entityInfoOpt.isPresent()) {
                    // The callback is told inactive with no timestamp, since no instance record
                    // exists or is created.
                    entityInfoOpt.get().add(false, null);
                }
                return rec;
            }
            // A U with no existing record also creates one.
            rec = acc.createNewRecord(origin, srcId);
        } else {
            // set activation state and maybe deletion state
            rec.setActive((chg != ChangeType.DELETE));
            if (chg == ChangeType.DELETE) {
                // Under any other strategy, a source delete only makes the record inactive.
                if (this.deletionStrategy == SourceDeletionStrategy.DELETE) {
                    rec.delete();
                }
            } else if (rec.isDeleted()) {
                rec.undelete();
            }
        }
        return rec;
    }

    protected String getSourceId(Map<String, Object> recordData) {
        // Returns null when source_id is absent; no check is made here.
        String srcId = (String) recordData.get("source_id");
        return srcId;
    }

    protected INmeOriginId getOrigin(Map<String, Object> recordData) throws NmeExecutionException {
        String originName = (String) recordData.get("origin");
        INmeOriginId origin = entity.getOriginIdByName(originName);
        // Throws when the name maps to no origin of this entity.
        if (origin == null) {
            throw new NmeExecutionException(
                    "Origin ''" + originName + "'' is not valid for " + entity.getName() + " entity.",
                    new Object[0]);
        }
        return origin;
    }

    protected Object getKey(String keyColumn, Map<String, Object> recordData, String srcId, INmeOriginId origin) throws NmeExecutionException {
        Object key;
        key = recordData.get(keyColumn);
        // A null value and a missing key are treated alike and reported with the record's
        // source_id and origin.
        if (key == null) {
            throw new NmeExecutionException(
                    "Missing " + keyColumn + " value on " + entity.getName() + " record: source_id = " +
                            "'" + srcId + "', origin = '" + origin + "'",
                    new Object[0]);
        }
        return key;
    }

    /**
     * Callback given the active state and source timestamp of each processed record; a delete with
     * no existing record is reported as inactive with a null timestamp.
     */
    protected interface EntityInfoAdd {
        void add(boolean active, Date timestamp) throws NmeException;
    }

    protected INmeBatchInstanceRecord createRowIfNeeded(INmeBatchInstanceAccessor acc, INmeOriginId origin, String srcId, INmeBatchInstanceRecord rec, CentralEntityInfo.CentralRecordInfo crInfo) throws NmeException {
        // An existing record is returned untouched; with none, a new one is created only if the
        // central record info is active, and otherwise null tells the caller there is nothing to
        // do.
        if (rec == null) {
            if (!crInfo.getActive()) {
                return null;
            }
            rec = acc.createNewRecord(origin, srcId);
        }
        return rec;
    }

}
