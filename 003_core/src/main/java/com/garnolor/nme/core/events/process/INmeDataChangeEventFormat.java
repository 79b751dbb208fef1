/*
 * Defines the contract for a structured data change event format. A format exposes two column
 * layouts, one for meta columns and one for data columns. It creates events from record events and
 * supplies an accessor, a source provider and a serializer that all work on events of that format.
 * Values are read and written through the accessor, which addresses a column by name within the
 * meta, old or new part of an event. The COLUMN_NAME_* constants name the meta columns, and the
 * LAYER_* constants are the values used in the layer column.
 */
package com.garnolor.nme.core.events.process;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.model.NmeEntityId;

/**
 * <p>
 * Structured format of data change events:
 *
 * <ul>
 * <li>Meta attributes: logging information columns. See COLUMN_NAME_* constants
 * <li>Layer column: instance, match_proposal or master layer (LAYER_* constants)
 * <li>Old: old values for every data column
 * <li>New: new values for every data column
 * </ul>
 */
public interface INmeDataChangeEventFormat {
    /**
     * Reads and writes single event values by column name. The plan adapter calls the meta methods
     * with names from the meta format, and the old and new methods with names from the data
     * format, so old and new values share one set of column names.
     */
    public interface INmeDataChangeEventAccessor {

        Object getMetaValue(INmeDataChangeEvent event, String column);

        Object getOldValue(INmeDataChangeEvent event, String column);

        Object getNewValue(INmeDataChangeEvent event, String column);

        void setMetaValue(INmeDataChangeEvent event, String column, Object value);
        
        void setOldValue(INmeDataChangeEvent event, String column, Object value);

        void setNewValue(INmeDataChangeEvent event, String column, Object value);
    }

    public interface INmeDataChangeEvent {

        IObject[] getData();

        IObjectFormat getMetaFormat();

        IObjectFormat getDataFormat();

        /**
         * Links an event back to the format that made it, so a caller holding only the event can
         * get its column layouts and a matching accessor.
         */
        INmeDataChangeEventFormat getFormat();
        
        NmeEntityId getEntityId();

    }

    String COLUMN_NAME_ID = "id";
    String COLUMN_NAME_EVENT_TYPE = "event_type";
    String COLUMN_NAME_ENTITY_NAME = "entity";
    String COLUMN_NAME_ACTIVATION_DATE = "activation_date";
    String COLUMN_NAME_ACTIVATION_TID = "activation_tid";
    String COLUMN_NAME_CREATION_DATE = "creation_date";
    String COLUMN_NAME_CREATION_TID = "creation_tid";
    String COLUMN_NAME_DEACTIVATION_DATE = "deactivation_date";
    String COLUMN_NAME_DEACTIVATION_TID = "deactivation_tid";
    String COLUMN_NAME_DELETION_DATE = "deletion_date";
    String COLUMN_NAME_DELETION_TID = "deletion_tid";
    String COLUMN_NAME_LAST_UPDATE_DATE = "last_update_date";
    String COLUMN_NAME_LAST_UPDATE_TID = "last_update_tid";
    String COLUMN_NAME_LAST_SOURCE_UPDATE_DATE = "last_source_update_date";
    String COLUMN_NAME_LAST_SOURCE_UPDATE_TID = "last_source_update_tid";
    /**
     * The value stored under this column is one of the LAYER_* constants below.
     */
    String COLUMN_NAME_LAYER = "layer";
    String COLUMN_NAME_MASTER_VIEW = "master_view";
    String COLUMN_NAME_ORIGIN = "origin";
    String COLUMN_NAME_SYSTEM = "source_system";
    String COLUMN_NAME_SOURCE_TIMESTAMP = "source_timestamp";
    String COLUMN_NAME_NATURE = "nature";
    String COLUMN_NAME_MODIFIED_BY = "modified_by";

    // values
    String LAYER_INSTANCE = "instance";
    String LAYER_MATCH_PROPOSAL = "match_proposal";
    String LAYER_MASTER = "master";

    IObjectFormat getMetaFormat();

    IObjectFormat getDataFormat();

    IObjectSourceProvider createSourceProvider();

    INmeDataChangeEventAccessor createDataAccessor();

    INmeDataChangeEvent createEvent(INmeRecordEventBase recordEvent);

    ISerializer<INmeDataChangeEvent> createSerializer();
}
