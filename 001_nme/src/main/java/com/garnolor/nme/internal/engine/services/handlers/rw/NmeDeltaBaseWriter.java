/*
 * Collects XML input records for one instance entity and applies them to a batch transaction.
 * addRecord parses each element and rejects a repeated origin/source id pair, using the knownKeys
 * set shared across calls. It queues accepted records in inputRecords. processRecord is protected
 * and is not called in this class; it finds or creates the stored record, applies the change type
 * and column values, records the write with the security session, and passes changed records to
 * the writer. The constructor opens that writer, and close closes it.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.internal.engine.services.handlers.ServiceUtil;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

public abstract class NmeDeltaBaseWriter implements INmeDeltaEntityConfig.INmeDeltaWriter {

    protected final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> writer;
    protected final INmeBatchInstanceAccessor                 acc;
    protected final INmeInstanceColumn[]                      cols;
    /**
     * Keys in the form "numericOriginId:sourceId" seen so far by addRecord, used to detect
     * duplicates.
     */
    protected final Set<String>                               knownKeys               = new HashSet<>();
    protected final List<NmeDeltaInputRecord>                 inputRecords            = new ArrayList<>();
    protected final INmeInstanceEntity                        type;
    protected final INmeSecurity.INmeSecurityWriteSession     securityWriteSession;

    /**
     * When false, parseRecord neither requires nor validates change_type, so it may stay null.
     */
    private final boolean                                     changeTypeRequired;
    private final String                                      validChangeTypes;

    public NmeDeltaBaseWriter(final INmeInstanceEntity type, INmeInstanceColumn[] cols, final SourceDeletionStrategy sourceDeletionStrategy, INmeBatchTransaction tran, final INmeSecurity.INmeSecurityWriteSession securityWriteSession, boolean changeTypeRequired) throws NmeException {
    	this.securityWriteSession = securityWriteSession;
        this.type = type;
        this.cols = cols;
        this.acc = tran.getInstanceAccessor(type);
        // The writer opened here stays open until close is called.
        this.writer = acc.getRecordHolder().openWriter();
        this.changeTypeRequired = changeTypeRequired;

        // Sets the allowed change_type letters. DEACTIVATE rejects X, DELETE rejects D, and any
        // other strategy, including null, accepts I, U, D and X.
        if (sourceDeletionStrategy == SourceDeletionStrategy.DEACTIVATE) {
            validChangeTypes = "IUD";
        } else if (sourceDeletionStrategy == SourceDeletionStrategy.DELETE) {
            validChangeTypes = "IUX";
        } else {
            validChangeTypes = "IUDX";
        }
    }

    @Override
    public void addRecord(Element recElem) throws NmeException {
        NmeDeltaInputRecord inputRec = parseRecord(recElem, type);
        String key = inputRec.getUniqueKey();
        // Example: origin numeric id 3 and source id "A1" give key "3:A1". A second record with
        // that key throws and is not added to inputRecords.
        if (knownKeys.contains(key)) {
            throw new NmeClientErrorException("Duplicate input record for {0}: {1}, {2}", new Object[]{type.getName(), inputRec.getOrigin().getName(), inputRec.getSourceId()});
        } else {
            knownKeys.add(key);
        }
        inputRecords.add(inputRec);
    }

    @Override
    public boolean isCentralWriter() {
        return false;
    }

    /**
     * Looks the record up by source id and origin with SearchScope.ALL. When nothing is found, a
     * new record is created; otherwise the existing one goes through processRecordUpdate. The
     * result describes whichever record was handled.
     */
    protected ProcessedRecordInfo processRecord(final NmeDeltaInputRecord inputRec) throws NmeException {
        Optional<INmeBatchInstanceRecord> rec = acc.findRecord(inputRec.getSourceId(), inputRec.getOrigin(), SearchScope.ALL);
        if (!rec.isPresent()) {
            // On the new-record path, data and the timestamp are set even for D or X, but such a
            // record is not passed to the writer. The result then carries only source_id and
            // origin.
            INmeBatchInstanceRecord newRec = acc.createNewRecord(inputRec.getOrigin(), inputRec.getSourceId());
            updateData(newRec, inputRec);
            securityWriteSession.actionWriteRecord(newRec);
                // The timestamp check result is ignored here; only the update path uses it to skip
                // input.
                newRec.checkAndUpdateSourceTimestamp(inputRec.getSourceTimestamp());
            if (!"D".equals(inputRec.getChangeType()) && !"X".equals(inputRec.getChangeType())) {
                writer.addRecord(newRec);
            } else {
                return new ProcessedRecordInfo(ImmutableMap.of("source_id", inputRec.getSourceId(), "origin", inputRec.getOrigin().getName()));
            }
            return new ProcessedRecordInfo(newRec);
        } else {
            // The security write action is recorded for an existing record even when the update
            // changed nothing or was skipped.
            processRecordUpdate(inputRec, rec.get());
            securityWriteSession.actionWriteRecord(rec.get());
        }
        return new ProcessedRecordInfo(rec.get());
    }

    /**
     * The order matters. The timestamp check comes first, then X, then undelete, and finally D
     * versus the other types; a reversed order would undelete records that X just deleted.
     */
    private void processRecordUpdate(NmeDeltaInputRecord inputRecord, INmeBatchInstanceRecord record) throws NmeException {
        // When checkAndUpdateSourceTimestamp returns false, nothing else on the record changes.
        if (!record.checkAndUpdateSourceTimestamp(inputRecord.getSourceTimestamp())) {
                return;
            }
        // X marks the record deleted and writes it once; a record that is already deleted is not
        // written again.
        if ("X".equals(inputRecord.getChangeType())) {
            // record was physically deleted
                if (!record.isDeleted()) {
                    record.delete();
                    writer.addRecord(record);
                }
                return;
            }

        // Any change type other than X revives a deleted record before it is handled further.
        if (record.isDeleted()) {
                record.undelete();
            }

        // D only deactivates the record; column values in the input are ignored on this path.
        if ("D".equals(inputRecord.getChangeType())) {
            // delete record
            if (record.isActive()) {
                record.setActive(false);
                    writer.addRecord(record);
                }
        } else {
                // update or insert
                if (!record.isActive()) {
                    record.setActive(true);
                }
            // I, U and a null change type (allowed when not required) land here. The record is
            // written only if data or the active flag made it dirty.
            updateData(record, inputRecord);
                if (record.isDirty()) {
                    writer.addRecord(record);
                }
            }
    }

    /**
     * Every configured column is written. A column missing from the input is set to null, so a
     * partial record clears the columns it omits. Other values are converted by the column type's
     * fromObject.
     */
    private void updateData(INmeBatchInstanceRecord rec, NmeDeltaInputRecord inputRecord) {
        for (final INmeInstanceColumn col : cols) {
            String colName = col.getName();
            String val = inputRecord.getColumnValue(colName);
            if (val == null) {
                rec.setValue(colName, null);
            } else {
                rec.setValue(colName, col.getType().fromObject(val));
            }
        }
    }

    @Override
    public void close() throws NmeException {
        if (writer != null)
            writer.close();
    }

    /**
     * Reads child elements by local name. source_id goes both into the key and into column data.
     * origin, change_type and source_timestamp are kept out of column data. Every other element
     * becomes a column value keyed by its name, and a repeated element overwrites the earlier one.
     */
    private NmeDeltaInputRecord parseRecord(Element recElem, INmeInstanceEntity type) throws NmeClientErrorException {
        String origin = null;
        String sourceId = null;
        String changeType = null;
        Date sourceTimestamp = null;

        Map<String, String> colData = new HashMap<>();
        for (Element kid : XmlDomUtil.getChildElements(recElem)) {
            String name = kid.getLocalName();
            String value = XmlDomUtil.getTextFromChilds(kid);
            if ("source_id".equals(name)) {
                colData.put(name, value);
                sourceId = value;
            } else if ("origin".equals(name)) {
                origin = value;
            } else if ("change_type".equals(name)) {
                changeType = value;
            } else if ("source_timestamp".equals(name)) {
                // A timestamp that is present but fails to parse is a client error; an absent
                // element leaves the timestamp null.
                sourceTimestamp = ServiceUtil.parseSoapOrUsDate(value);
                if (sourceTimestamp == null) {
                    throw new NmeClientErrorException("Property {0} is unparsable ({1}) on {2}", new Object[]{"source_timestamp", value, type.getName()});
                }
            } else {
                colData.put(name, value);
            }
        }
        if (origin == null) {
            throw new NmeClientErrorException("Property {0} is missing on {1}", new Object[]{"origin", type.getName()});
        }
        if (sourceId == null) {
            throw new NmeClientErrorException("Property {0} is missing on {1}", new Object[]{"source_id", type.getName()});
        }
        if (changeTypeRequired) {
            if (changeType == null) {
                throw new NmeClientErrorException("Property {0} is missing on {1}", new Object[]{"change_type", type.getName()});
            }
            // Example: "U" passes, "IU" fails because its length is not 1, and "X" fails under
            // DEACTIVATE because validChangeTypes is "IUD".
            if (changeType.length() != 1 || !validChangeTypes.contains(changeType)) {
                throw new NmeClientErrorException("Invalid value for change_type ({0}): Only {1} are allowed", new Object[]{changeType, validChangeTypes});
            }
        }
        // Trimming happens after the null check. The trimmed value feeds the key and the lookup,
        // while colData keeps the untrimmed text.
        sourceId = sourceId.trim();
        if (sourceId.length() == 0) {
            throw new NmeClientErrorException("Source id is empty on {0}.", new Object[]{type.getName()});
        }
        INmeOriginId originId = type.getOriginIdByName(origin);
        if (originId == null) {
            throw new NmeClientErrorException("Origin \"{0}\" is not valid for {1}", new Object[]{origin, type.getName()});
        }

        return new NmeDeltaInputRecord(originId, sourceId, changeType, sourceTimestamp, colData);
    }

    /**
     * Holds input records by an arbitrary key; adding with an equal key replaces the earlier
     * record. This class itself does not use it.
     */
    public static class CentralEntityInfo {
        private Map<Object, NmeDeltaInputRecord> map = new HashMap<>();

        public void addCentralRecord(Object key, NmeDeltaInputRecord record) {
            map.put(key, record);
        }

        public NmeDeltaInputRecord getCentralRecord(Object key) {
            return map.get(key);
        }

        public Iterable<Map.Entry<Object, NmeDeltaInputRecord>> getEntries() {
            return map.entrySet();
        }
    }

    /**
     * Parsed input record. Origin, source id and column data are fixed; change type and timestamp
     * can be replaced by updateFromCentralRecord.
     */
    protected static class NmeDeltaInputRecord {
        private final INmeOriginId origin;
        private final String       sourceId;
        private String       changeType;
        private Date sourceTimestamp;
        private final Map<String, String> colData;

        public NmeDeltaInputRecord(INmeOriginId origin, String sourceId, String changeType, Date sourceTimestamp, Map<String, String> colData) {
            this.origin = origin;
            this.sourceId = sourceId;
            this.changeType = changeType;
            this.sourceTimestamp = sourceTimestamp;
            this.colData = colData;
        }

        public INmeOriginId getOrigin() {
            return origin;
        }

        public String getSourceId() {
            return sourceId;
        }

        public String getChangeType() {
            return changeType;
        }

        public Date getSourceTimestamp() {
            return sourceTimestamp;
        }

        public String getColumnValue(String columnName) {
            return colData.get(columnName);
        }

        public String getUniqueKey() {
            // Uses the origin's numeric id rather than its name, so duplicate detection in
            // addRecord compares numeric ids.
            return origin.getNumericId() + ":" + sourceId;
        }

        public void updateFromCentralRecord(NmeDeltaInputRecord record) {
            changeType = record.getChangeType();
            sourceTimestamp = record.getSourceTimestamp();
        }

        @Override
        public String toString() {
            return "source_id = \'" + sourceId + "\', origin = \'" + origin.getName() + "\'";
        }
    }
}
