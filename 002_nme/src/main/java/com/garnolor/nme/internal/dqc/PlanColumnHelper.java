package com.garnolor.nme.internal.dqc;

import com.garnolor.dqc.tasks.common.online.StepDataRecord;
import com.garnolor.nme.core.model.INmeInstanceRecordMetadata;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeMutableMasterRecord;

import java.math.BigInteger;

public final class PlanColumnHelper {
    private static final String COL_ID = "id";
    private static final String ORIGIN = "origin";

    private PlanColumnHelper() {
    }

    public static void setStandardFields(INmeBatchInstanceRecord rec, StepDataRecord sdr) {
        // The long id is widened to BigInteger, the form plans use for long values.
        sdr.setValue("id", BigInteger.valueOf(rec.getId()));
        // The origin name is written to both "origin" and "eng_origin".
        sdr.setValue("origin", rec.getOriginId().getName());
        sdr.setValue("eng_origin", rec.getOriginId().getName());
        sdr.setValue("eng_source_system", rec.getOriginId().getSystem().getName());
        sdr.setValue("eng_active", rec.isActive());
        INmeInstanceRecordMetadata md = rec.getMetadata();
        sdr.setValue("eng_source_timestamp", md.getSourceTimestamp());
        // A null tid stays null through toDqcLong; dates are stored exactly as returned.
        sdr.setValue("eng_creation_tid", toDqcLong(md.getCreationTid()));
        sdr.setValue("eng_last_update_tid", toDqcLong(md.getLastUpdateTid()));
        sdr.setValue("eng_deletion_tid", toDqcLong(md.getDeletionTid()));
        sdr.setValue("eng_activation_tid", toDqcLong(md.getActivationTid()));
        sdr.setValue("eng_deactivation_tid", toDqcLong(md.getDeactivationTid()));
        sdr.setValue("eng_last_source_update_tid", toDqcLong(md.getLastSourceUpdateTid()));
        sdr.setValue("eng_creation_date", md.getCreationDate());
        sdr.setValue("eng_last_update_date", md.getLastUpdateDate());
        sdr.setValue("eng_deletion_date", md.getDeletionDate());
        sdr.setValue("eng_activation_date", md.getActivationDate());
        sdr.setValue("eng_deactivation_date", md.getDeactivationDate());
        sdr.setValue("eng_last_source_update_date", md.getLastSourceUpdateDate());
        sdr.setValue("eng_change_type", toPlanChangeType(rec.getChangeType()));
        // The activity change type uses the same letter codes as the change type.
        sdr.setValue("eng_activity_change_type", toPlanChangeType(rec.getActivityChangeType()));
        sdr.setValue("eng_external_record", false);
    }

    /**
     * The master counterpart has no origin, source system or source-update fields, and adds nature
     * and modified-by.
     */
    public static void setStandardFields(INmeBatchMasterRecord rec, StepDataRecord sdr) {
        sdr.setValue("id", BigInteger.valueOf(rec.getId()));
        sdr.setValue("eng_active", rec.isActive());
        sdr.setValue("eng_nature", rec.getNature());
        sdr.setValue("eng_modified_by", rec.getModifiedBy());
        INmeRecordMetadata md = rec.getMetadata();
        sdr.setValue("eng_creation_tid", toDqcLong(md.getCreationTid()));
        sdr.setValue("eng_last_update_tid", toDqcLong(md.getLastUpdateTid()));
        sdr.setValue("eng_deletion_tid", toDqcLong(md.getDeletionTid()));
        sdr.setValue("eng_activation_tid", toDqcLong(md.getActivationTid()));
        sdr.setValue("eng_deactivation_tid", toDqcLong(md.getDeactivationTid()));
        sdr.setValue("eng_creation_date", md.getCreationDate());
        sdr.setValue("eng_last_update_date", md.getLastUpdateDate());
        sdr.setValue("eng_deletion_date", md.getDeletionDate());
        sdr.setValue("eng_activation_date", md.getActivationDate());
        sdr.setValue("eng_deactivation_date", md.getDeactivationDate());
        sdr.setValue("eng_change_type", toPlanChangeType(rec.getChangeType()));
        sdr.setValue("eng_external_record", false);
    }

    /**
     * A boxed Long allows null, which passes through as null. For example, 42 becomes BigInteger
     * 42.
     */
    private static BigInteger toDqcLong(Long value) {
        if (value == null) {
            return null;
        } else {
            return BigInteger.valueOf(value);
        }
    }

    /**
     * Maps a change type to one letter: DELETE and PURGE (a deleted record purged) to D, UPDATE to
     * U, INSERT to I, NONE to N. A null change type makes the switch throw NullPointerException.
     */
    private static Object toPlanChangeType(RecordChangeType changeType) {
        switch(changeType) {
            case DELETE:
            case PURGE:
                return "D";
            case UPDATE:
                return "U";
            case INSERT:
                return "I";
            case NONE:
                return "N";
            default:
                throw new IllegalStateException("Unmapped change type " + changeType);
        }
    }

    /**
     * Sets no metadata columns, and the change type is always I.
     */
    public static void setStandardFields(INmeInstanceRecord rec, StepDataRecord sdr) {
        sdr.setValue("id", BigInteger.valueOf(rec.getId()));
        sdr.setValue("origin", rec.getOriginId().getName());
        sdr.setValue("eng_origin", rec.getOriginId().getName());
        sdr.setValue("eng_source_system", rec.getOriginId().getSystem().getName());
        sdr.setValue("eng_active", rec.isActive());
        sdr.setValue("eng_external_record", true);
        sdr.setValue("eng_change_type", "I");
    }

    public static void setStandardFields(INmeMutableMasterRecord rec, StepDataRecord sdr) {
        sdr.setValue("id", BigInteger.valueOf(rec.getId()));
        sdr.setValue("eng_active", rec.isActive());
        sdr.setValue("eng_external_record", true);
        sdr.setValue("eng_change_type", "I");
    }

    /**
     * Only Long is widened. For example, 5L becomes BigInteger 5, while Integer 5 and BigInteger
     * values pass unchanged.
     */
    public static Object toDqcType(Object value) {
        if (value instanceof Long) {
            value = BigInteger.valueOf((Long)value);
        }

        return value;
    }

    /**
     * Accepts only BigInteger and returns its longValue, which keeps the low 64 bits of a larger
     * value. A null or Long value throws IllegalArgumentException.
     */
    public static long getRequiredLong(StepDataRecord sdr, String columnName) {
        Object l = sdr.getValue(columnName);
        if (l instanceof BigInteger) {
            return ((BigInteger)l).longValue();
        } else {
            throw new IllegalArgumentException("Output record does not contain " + columnName + " of type LONG.");
        }
    }
}
