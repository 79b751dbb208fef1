package com.garnolor.nme.shared;

/**
 * Interface fields are implicitly public static final, so these strings are compile-time constants
 * inlined into every class using them; changing a value needs those classes recompiled too.
 */
public interface NmeConstants {
    /** Unique db id of instance or proposal. */
    final String COL_ID = "id";
    /** Only for match proposals. */
    final String COL_SOURCE_ID = "source_id";
    /** Only for match proposals. */
    final String COL_DUPLICATE_ID = "duplicate_id";
    
    /**
     * Each event here has a matching _DATE column below with the same stem.
     */
    final String ENG_CREATION_TID = "eng_creation_tid";
    final String ENG_LAST_UPDATE_TID = "eng_last_update_tid";
    final String ENG_DELETION_TID = "eng_deletion_tid";
    final String ENG_ACTIVATION_TID = "eng_activation_tid";
    final String ENG_DEACTIVATION_TID = "eng_deactivation_tid";

    final String ENG_CREATION_DATE = "eng_creation_date";
    final String ENG_LAST_UPDATE_DATE = "eng_last_update_date";
    final String ENG_DELETION_DATE = "eng_deletion_date";
    final String ENG_ACTIVATION_DATE = "eng_activation_date";
    final String ENG_DEACTIVATION_DATE = "eng_deactivation_date";
    
    final String ENG_LAST_SOURCE_UPDATE_TID = "eng_last_source_update_tid";
    final String ENG_LAST_SOURCE_UPDATE_DATE = "eng_last_source_update_date";

    /** Timestamp of the source data. */
    final String ENG_SOURCE_TIMESTAMP = "eng_source_timestamp";


    /**
     * The constant name differs from its column value, so search for both when renaming.
     */
    final String ENG_SYSTEM = "eng_source_system";
    final String ENG_ORIGIN = "eng_origin";
    final String ENG_CHANGE_TYPE = "eng_change_type";
    final String ENG_ACTIVITY_CHANGE_TYPE = "eng_activity_change_type";

    /** Last version of the external (mirror, dataset, ..) entity used to create this entry. */
    final String ENG_EXTERNAL_RECORD = "eng_external_record";
    final String ENG_NATURE = "eng_nature";
    final String ENG_MODIFIED_BY = "eng_modified_by";
    final String ENG_ACTIVE = "eng_active";

    /** Set for Real time activity on a non-existing entity. */
    final String ENG_EXISTING = "eng_existing";
}
