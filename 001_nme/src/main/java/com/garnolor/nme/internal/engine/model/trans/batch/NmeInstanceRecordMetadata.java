/*
 * Holds the metadata of one entity instance record, made of a wrapped base metadata object plus
 * three source values of its own: the last source update transaction id, its date and a source
 * timestamp. It can be built from a table row, from a transaction, or read back from a stream by
 * deserialize. Every common getter and status update is passed to the wrapped object.
 * updateFromDataMap and storeToDataMap move values between this object and a column map under
 * eng_* keys. serialize and deserialize write and read the wrapped metadata first and then the
 * three source values, so the two must keep the same order.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.persistence.INmeTableRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * Metadata for entity instance,
 * wraps {@link NmeRecordMetadata} and adds fields
 * {@link #lastSourceUpdateTid}, {@link #lastSourceUpdateDate} and {@link #sourceTimestamp}
 */
public class NmeInstanceRecordMetadata implements INmeInstanceRecordMetadata {

    /**
     * Wrapped base metadata that holds the creation, update, activation, deactivation and deletion
     * fields; this class only adds the three source fields below.
     */
    private final NmeRecordMetadata md;

    private Long lastSourceUpdateTid;
    private Date lastSourceUpdateDate;
    private Date sourceTimestamp;
    
    /**
     * Constructs metadata from {@link INmeTableRecord}
     */
    public NmeInstanceRecordMetadata(INmeTableRecord dataRow) {
        md = new NmeRecordMetadata(dataRow);
        // The casts expect the row to return a Long and Dates for these columns; a value of
        // another type throws ClassCastException here.
        lastSourceUpdateTid = (Long) dataRow.getValue("eng_last_source_update_tid");
        lastSourceUpdateDate = (Date) dataRow.getValue("eng_last_source_update_date");
        sourceTimestamp = (Date) dataRow.getValue("eng_source_timestamp");
    }

    /**
     * Constructs metadata from <code>trans</code>.
     */
    public NmeInstanceRecordMetadata(INmeBatchTransaction trans) {
        md = new NmeRecordMetadata(trans);
        // When built from a transaction, the source update fields take that transaction's id and
        // reference timestamp, and the source timestamp stays null until setSourceTimestamp is
        // called.
        this.lastSourceUpdateTid = trans.getTransactionId();
        this.lastSourceUpdateDate = trans.getReferenceTimestamp();
        this.sourceTimestamp = null;
    }

    /**
     * Used by deserialize to rebuild an object from parts already read from the stream, without
     * going through a row or a transaction.
     */
    private NmeInstanceRecordMetadata(NmeRecordMetadata md, Long lastSourceUpdateTid, Date lastSourceUpdateDate, Date sourceTimestamp) {
        super();
        this.md = md;
        this.lastSourceUpdateTid = lastSourceUpdateTid;
        this.lastSourceUpdateDate = lastSourceUpdateDate;
        this.sourceTimestamp = sourceTimestamp;
    }

    /**
     * Updates metadata according to <code>record</code> {@link INmeBatchRecordBase#getChangeType() change type}.
     */    
    public void updateFromStatus(INmeBatchRecordBase record, INmeBatchTransaction trans) {
        // Only the wrapped metadata changes here; the source update fields keep their values,
        // unlike in recordSourceUpdateFromStatus.
        md.updateFromStatus(record, trans);
    }

    /**
     * Call {@link #updateFromStatus(INmeBatchRecordBase, INmeBatchTransaction)}, moreover, sets sourceUpdate* properties 
     * if the record change type is other than NONE.
     */
    public void recordSourceUpdateFromStatus(INmeBatchRecordBase record, INmeBatchTransaction trans) {
        md.updateFromStatus(record, trans);
        // With change type NONE the source update tid and date stay as they were. For example, a
        // record last changed in transaction 10 and seen unchanged in transaction 12 still reports
        // tid 10.
        if (record.getChangeType() != RecordChangeType.NONE) {
            lastSourceUpdateTid = trans.getTransactionId();
            lastSourceUpdateDate = trans.getReferenceTimestamp();
        }
    }

    /**
     * Updates metadata from data <code>map</code>. Note that default fields from {@link NmeRecordMetadata#updateFromDataMap(Map)} are read as well.
     */
    public void updateFromDataMap(Map<String, Object> dataMap) {
        md.updateFromDataMap(dataMap);
        // fromObject converts the map values to the column types rather than casting them. The
        // source timestamp is not read from the map, although storeToDataMap writes it, so it
        // keeps its current value.
        lastSourceUpdateTid = (Long) EntityColumnType.LONG_INT.fromObject(dataMap.get("eng_last_source_update_tid"));
        lastSourceUpdateDate = (Date) EntityColumnType.DATETIME.fromObject(dataMap.get("eng_last_source_update_date"));
    }
    /**
     * Throws exception if some activation/creation/update/deactivation property is not set for given record.
     * @throws NmeExecutionException
     */
    public void validateInputMetadata(INmeBatchInstanceRecord rec) throws NmeExecutionException {
        // The base checks run first. The record's own metadata from rec.getMetadata() is then
        // checked field by field, not this object, and the first missing field throws.
        md.validateInputMetadata(rec);
        INmeInstanceRecordMetadata imd = rec.getMetadata();
        assertNotNull(rec, imd.getCreationDate(), "eng_creation_date");
        assertNotNull(rec, imd.getLastUpdateDate(), "eng_last_update_date");
        assertNotNull(rec, imd.getActivationDate(), "eng_activation_date");
        assertNotNull(rec, imd.getCreationTid(), "eng_creation_tid");
        assertNotNull(rec, imd.getLastUpdateTid(), "eng_last_update_tid");
        assertNotNull(rec, imd.getActivationTid(), "eng_activation_tid");
        // The deactivation date and tid are required only for inactive records; active records may
        // leave them null.
        if (!rec.isActive()) {
            assertNotNull(rec, imd.getDeactivationDate(), "eng_deactivation_date");
            assertNotNull(rec, imd.getDeactivationTid(), "eng_deactivation_tid");
        }
    }
    
    private void assertNotNull(INmeBatchInstanceRecord rec, Object o, String name) throws NmeExecutionException {
        if (o == null) {
            // The message names the entity, the record's source_id and the missing column, for
            // example "... missing: eng_creation_tid".
            throw new NmeExecutionException("{0} record (source_id={1}) has invalid metadata, missing: {2}", 
                    new Object[]{rec.getEntity().getName(), rec.getValue("source_id"), name});
        }
    }
    
    /**
     * Sets {@link #getSourceTimestamp() source timestamp}
     */
    public void setSourceTimestamp(Date sourceTimestamp) {
        this.sourceTimestamp = sourceTimestamp;
    }

    /**
     * Stores metadata to data <code>map</code>. Overrides default fields in map.
     */
    public void storeToDataMap(Map<String, Object> dataMap) {
        // The base fields are written first and the three source columns after them; existing keys
        // are overwritten, and null fields are put as null values.
        md.storeToDataMap(dataMap);
        dataMap.put("eng_last_source_update_tid", lastSourceUpdateTid);
        dataMap.put("eng_last_source_update_date", lastSourceUpdateDate);
        dataMap.put("eng_source_timestamp", sourceTimestamp);
    }
    
    /**
     * The write order must match deserialize exactly: base metadata, then the source update tid,
     * then the source update date, then the source timestamp.
     */
    public void serialize(OutputStream os) throws IOException {
        md.serialize(os);
        Serialize.serializeBigLong(lastSourceUpdateTid, os);
        NmeRecordMetadata.DATE_SER.serialize(lastSourceUpdateDate, os);
        NmeRecordMetadata.DATE_SER.serialize(sourceTimestamp, os);
    }
    
    public static NmeInstanceRecordMetadata deserialize(InputStream is) throws IOException {
        NmeRecordMetadata md = NmeRecordMetadata.deserialize(is);
        Long lastSourceUpdateTid = Serialize.deserializeBigLong(is);
        Date lastSourceUpdateDate = NmeRecordMetadata.DATE_SER.deserialize(is);
        Date sourceTimestamp = NmeRecordMetadata.DATE_SER.deserialize(is);
        return new NmeInstanceRecordMetadata(md, lastSourceUpdateTid, lastSourceUpdateDate, sourceTimestamp);
    }
    
    @Override
    public Date getLastSourceUpdateDate() {
        return lastSourceUpdateDate;
    }
    
    @Override
    public Long getLastSourceUpdateTid() {
        return lastSourceUpdateTid;
    }
    
    @Override
    public Date getSourceTimestamp() {
        return sourceTimestamp;
    }
    
    /**
     * These getters return the values of the wrapped base metadata.
     */
    @Override
    public Date getActivationDate() {
        return md.getActivationDate();
    }
    @Override
    public Long getActivationTid() {
        return md.getActivationTid();
    }
    @Override
    public Date getCreationDate() {
        return md.getCreationDate();
    }
    @Override
    public Long getCreationTid() {
        return md.getCreationTid();
    }
    @Override
    public Date getDeactivationDate() {
        return md.getDeactivationDate();
    }
    @Override
    public Long getDeactivationTid() {
        return md.getDeactivationTid();
    }
    @Override
    public Date getDeletionDate() {
        return md.getDeletionDate();
    }
    @Override
    public Long getDeletionTid() {
        return md.getDeletionTid();
    }
    @Override
    public Date getLastUpdateDate() {
        return md.getLastUpdateDate();
    }
    @Override
    public Long getLastUpdateTid() {
        return md.getLastUpdateTid();
    }
}
