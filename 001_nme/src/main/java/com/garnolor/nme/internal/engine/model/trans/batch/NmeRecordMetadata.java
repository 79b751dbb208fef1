/*
 * Holds a record's engine bookkeeping: the transaction id and reference timestamp of its creation,
 * last update, deletion, activation and deactivation. An instance is built from a stored table
 * row, from a new transaction, or from a byte stream. updateFromStatus then moves the fields
 * forward as a batch record changes state. storeToDataMap, updateFromDataMap, serialize and
 * deserialize copy all ten values between the object, a map keyed by eng_* column names, and a
 * stream. Both the row and the map use the same column names, so renaming a column means changing
 * every method that lists them.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.serialize.SerializerFactory;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.persistence.INmeTableRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

public class NmeRecordMetadata implements INmeRecordMetadata 
{
    /**
     * Shared by serialize and deserialize, so the five date fields are written and read with one
     * encoding.
     */
    public final static ISerializer<Date> DATE_SER = SerializerFactory.getSerializer(Date.class);
    
    private Long creationTid;
    private Long lastUpdateTid;
    private Long deletionTid;
    private Long activationTid;
    private Long deactivationTid;

    private Date creationDate;
    private Date lastUpdateDate;
    private Date deletionDate;
    private Date activationDate;
    private Date deactivationDate;

    /**
     * Create metadata from stored record data. Should be used only for existing data.
     * @param dataRow to be used for extracting metadata
     */
    public NmeRecordMetadata(INmeTableRecord dataRow)
    {
        // Each value is cast directly, so the row must hold a Long or Date, or null, under each
        // name; any other type fails with ClassCastException. No conversion is done here, unlike
        // updateFromDataMap.
        creationTid = (Long)dataRow.getValue("eng_creation_tid");
        lastUpdateTid = (Long)dataRow.getValue("eng_last_update_tid");
        deletionTid = (Long)dataRow.getValue("eng_deletion_tid");
        activationTid = (Long)dataRow.getValue("eng_activation_tid");
        deactivationTid = (Long)dataRow.getValue("eng_deactivation_tid");
        
        creationDate = (Date)dataRow.getValue("eng_creation_date");
        lastUpdateDate = (Date)dataRow.getValue("eng_last_update_date");
        deletionDate = (Date)dataRow.getValue("eng_deletion_date");
        activationDate = (Date)dataRow.getValue("eng_activation_date");
        deactivationDate = (Date)dataRow.getValue("eng_deactivation_date");
    }

    /**
     * Create new metadata
     * @param trans to be used for metadata creation
     */
    public NmeRecordMetadata(INmeBatchTransactionBase trans)
    {
        // A new record is created, updated and made active in one transaction, so three ids share
        // one id and three dates share one timestamp, while deletion and deactivation stay null.
        // Example: transaction 42 at time T gives creationTid = lastUpdateTid = activationTid = 42
        // and the three matching dates T.
        Date tdt = trans.getReferenceTimestamp();
        long tid = trans.getTransactionId();
        creationTid = lastUpdateTid = activationTid = tid;
        creationDate = lastUpdateDate = activationDate = tdt;
    }
    
    /**
     * Used only by deserialize; it takes every field as given, nulls included.
     */
    private NmeRecordMetadata(Long creationTid, Long lastUpdateTid, Long deletionTid, Long activationTid,
        Long deactivationTid, Date creationDate, Date lastUpdateDate, Date deletionDate, Date activationDate,
        Date deactivationDate)
    {
        this.creationTid = creationTid;
        this.lastUpdateTid = lastUpdateTid;
        this.deletionTid = deletionTid;
        this.activationTid = activationTid;
        this.deactivationTid = deactivationTid;
        this.creationDate = creationDate;
        this.lastUpdateDate = lastUpdateDate;
        this.deletionDate = deletionDate;
        this.activationDate = activationDate;
        this.deactivationDate = deactivationDate;
    }
    
    
    /**
     * Updates the metadata with given status and transaction details.
     * @param record to be used as source of status information
     * @param trans to be used as source of status information
     */
    public void updateFromStatus(INmeBatchRecordBase record, INmeBatchTransactionBase trans)
    {
        // Activation and deletion are decided separately, and both are stamped with this
        // transaction's id and reference timestamp. Example: an inactive, not-deleted record with
        // deactivationTid 7 gets an UPDATE in transaction 9 and becomes active; it ends with
        // activationTid 9, deactivationTid null, deletionTid null and lastUpdateTid 9.
        long tid = trans.getTransactionId();
        Date tdt = trans.getReferenceTimestamp();
        
        // activation / deactivation
        if (record.isActive())
        {
            // A record that was already active keeps its first activation stamp. Only a record
            // coming back from deactivation clears the deactivation pair and gets a new activation
            // stamp.
            if (deactivationTid != null) // was inactive before
            {
                deactivationTid = null;
                deactivationDate = null;
                activationTid = tid;
                activationDate = tdt;
            }
        }
        else // is inactive now, if not already
        if (deactivationDate == null)
        {
            // Only the first move to inactive is stamped, so a record that stays inactive over
            // several transactions keeps the id of the transaction that deactivated it.
            deactivationTid = tid;
            deactivationDate = tdt;
        }
        
        // deletion
        if (record.getChangeType() == RecordChangeType.DELETE)
        {
            // An explicit DELETE counts as both the deletion and the last update. For example, tid
            // 42 sets lastUpdateTid and deletionTid to 42.
            lastUpdateTid = deletionTid = tid;
            lastUpdateDate = deletionDate = tdt;
        }
        else
        if (record.isDeleted())
        {
            // already deleted, metadata stay unchanged
        }
        else // is not deleted *or* marked for deletion
        {
            // A record that is neither being deleted nor already deleted loses its deletion id.
            deletionTid = null;
            if (record.getChangeType() == RecordChangeType.INSERT)
            {
                // INSERT stamps creation and last update together; every other change type sets
                // only the last-update pair.
                creationTid = lastUpdateTid = tid;
                lastUpdateDate = creationDate = tdt;
            }
            else
            {
                lastUpdateTid = tid;
                lastUpdateDate = tdt;
            }
        }
    }

    /**
     * Updates the metadata with values stored in dataMap.
     * @param dataMap to be used for initialization
     */
    public void updateFromDataMap(Map<String, Object> dataMap)
    {
        // Each raw map value goes through the column type's fromObject conversion before the cast,
        // unlike the row constructor, which casts directly. All ten fields are overwritten,
        // whatever the map holds.
        creationTid = (Long)EntityColumnType.LONG_INT.fromObject(dataMap.get("eng_creation_tid"));
        lastUpdateTid = (Long)EntityColumnType.LONG_INT.fromObject(dataMap.get("eng_last_update_tid"));
        deletionTid = (Long)EntityColumnType.LONG_INT.fromObject(dataMap.get("eng_deletion_tid"));
        activationTid = (Long)EntityColumnType.LONG_INT.fromObject(dataMap.get("eng_activation_tid"));
        deactivationTid = (Long)EntityColumnType.LONG_INT.fromObject(dataMap.get("eng_deactivation_tid"));
        
        creationDate = (Date)EntityColumnType.DATETIME.fromObject(dataMap.get("eng_creation_date"));
        lastUpdateDate = (Date)EntityColumnType.DATETIME.fromObject(dataMap.get("eng_last_update_date"));
        deletionDate = (Date)EntityColumnType.DATETIME.fromObject(dataMap.get("eng_deletion_date"));
        activationDate = (Date)EntityColumnType.DATETIME.fromObject(dataMap.get("eng_activation_date"));
        deactivationDate = (Date)EntityColumnType.DATETIME.fromObject(dataMap.get("eng_deactivation_date"));
    }
    
    /**
     * Test if metadata in the record is filled in (all mandatory fields present)
     * If not, throws an exception.
     * @param rec input record to be tested
     */
    public void validateInputMetadata(INmeBatchRecordBase rec) throws NmeExecutionException 
    {
        // Checks the metadata attached to rec. The creation, last-update and activation pairs are
        // needed for every record, and the deactivation pair only when the record is inactive;
        // deletion fields are not checked. The first missing field stops the check with an
        // exception that names its column.
        INmeRecordMetadata imd = rec.getMetadata();
        assertNotNull(rec, imd.getCreationDate(), "eng_creation_date");
        assertNotNull(rec, imd.getLastUpdateDate(), "eng_last_update_date");
        assertNotNull(rec, imd.getActivationDate(), "eng_activation_date");
        assertNotNull(rec, imd.getCreationTid(), "eng_creation_tid");
        assertNotNull(rec, imd.getLastUpdateTid(), "eng_last_update_tid");
        assertNotNull(rec, imd.getActivationTid(), "eng_activation_tid");
        if (!rec.isActive())
        {
            assertNotNull(rec, imd.getDeactivationDate(), "eng_deactivation_date");
            assertNotNull(rec, imd.getDeactivationTid(), "eng_deactivation_tid");
        }
    }
    
    /**
     * The record fills placeholder {0} in the message and the missing column name fills {1}.
     */
    static void assertNotNull(INmeBatchRecordBase rec, Object o, String name) 
    throws NmeExecutionException
    {
        if (o == null)
            throw new NmeExecutionException("{0} has invalid metadata, missing: {1}", new Object[] {rec, name});
    }
    
    /**
     * Store data to all metadata fields in the given map.
     * @param dataMap map to store the data into
     */
    public void storeToDataMap(Map<String, Object> dataMap)
    {
        // All ten keys are written, with null fields put as null values, and any earlier entries
        // under these keys are replaced.
        dataMap.put("eng_creation_tid", creationTid);
        dataMap.put("eng_last_update_tid", lastUpdateTid);
        dataMap.put("eng_deletion_tid", deletionTid);
        dataMap.put("eng_activation_tid", activationTid);
        dataMap.put("eng_deactivation_tid", deactivationTid);
        
        dataMap.put("eng_creation_date", creationDate);
        dataMap.put("eng_last_update_date", lastUpdateDate);
        dataMap.put("eng_deletion_date", deletionDate);
        dataMap.put("eng_activation_date", activationDate);
        dataMap.put("eng_deactivation_date", deactivationDate);
    }

    public void serialize(OutputStream os)
    throws IOException
    {
        // This order is the stream format: five ids, then five dates. deserialize must read them
        // back in exactly this order.
        Serialize.serializeBigLong(creationTid, os);
        Serialize.serializeBigLong(lastUpdateTid, os);
        Serialize.serializeBigLong(deletionTid, os);
        Serialize.serializeBigLong(activationTid, os);
        Serialize.serializeBigLong(deactivationTid, os);
        DATE_SER.serialize(creationDate, os);
        DATE_SER.serialize(lastUpdateDate, os);
        DATE_SER.serialize(deletionDate, os);
        DATE_SER.serialize(activationDate, os);
        DATE_SER.serialize(deactivationDate, os);
    }
    
    public static NmeRecordMetadata deserialize(InputStream is)
    throws IOException
    {
        // Fields of the same type can't be told apart in the stream, so swapping two reads here
        // would silently exchange their values.
        Long creationTid = Serialize.deserializeBigLong(is);
        Long lastUpdateTid = Serialize.deserializeBigLong(is);
        Long deletionTid = Serialize.deserializeBigLong(is);
        Long activationTid = Serialize.deserializeBigLong(is);
        Long deactivationTid = Serialize.deserializeBigLong(is);

        Date creationDate = DATE_SER.deserialize(is);
        Date lastUpdateDate = DATE_SER.deserialize(is);
        Date deletionDate = DATE_SER.deserialize(is);
        Date activationDate = DATE_SER.deserialize(is);
        Date deactivationDate = DATE_SER.deserialize(is);
        
        return new NmeRecordMetadata(creationTid,
            lastUpdateTid,
            deletionTid,
            activationTid,
            deactivationTid,
            creationDate,
            lastUpdateDate,
            deletionDate,
            activationDate,
            deactivationDate);
    }
    
    
    /**
     * The getters return the fields as stored, and these may be null; for example, a record built
     * by the transaction constructor has null deletion and deactivation values.
     */
    @Override
    public Long getCreationTid()
    {
        return creationTid;
    }


    @Override
    public Long getDeletionTid()
    {
        return deletionTid;
    }

    @Override
    public Long getLastUpdateTid()
    {
        return lastUpdateTid;
    }

    @Override
    public Date getCreationDate()
    {
        return creationDate;
    }

    @Override
    public Date getDeletionDate()
    {
        return deletionDate;
    }

    @Override
    public Date getLastUpdateDate()
    {
        return lastUpdateDate;
    }

    @Override
    public Date getActivationDate()
    {
        return activationDate;
    }

    @Override
    public Long getActivationTid()
    {
        return activationTid;
    }

    @Override
    public Date getDeactivationDate()
    {
        return deactivationDate;
    }

    @Override
    public Long getDeactivationTid()
    {
        return deactivationTid;
    }


}
