/*
 * Builds change events for records of one entity and gives the means to read, write and serialize
 * them. Each event holds three objects: a meta object in a fixed 22-attribute format shared by all
 * entities, and the new and old images of the record, both in the entity's own data format.
 * createEvent copies values from a record event into these objects through the cached
 * DataAccessor. createSourceProvider exposes the objects as sources named "meta", "new" and "old",
 * in the same order as DataChangeEvent.getData. The serializer writes and reads them in that same
 * order. The nested classes are inner classes, so every event, accessor and serializer is tied to
 * the format instance that made it.
 */
package com.garnolor.nme.engine.event;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.IObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.dqc.expressions.model.data.SimpleObjectFormat;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSourceProvider;
import com.garnolor.dqc.expressions.model.data.serializer.GenericIObjectSerializer;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.events.INmeMatchProposalRecordEvent;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.events.NmeEventType;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.internal.dqc.PlanColumnHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataChangeEventFormat implements INmeDataChangeEventFormat {
    /**
     * Static, so every instance shares one meta layout, whatever its entity.
     */
    private static final IObjectFormat META_FORMAT;

    static {
        META_FORMAT = new SimpleObjectFormat(new ObjectAttributeInfo[] {
                new ObjectAttributeInfo("id", RuntimeDataType.valueOf(DataTypeEnum.LONG)),
                new ObjectAttributeInfo("event_type", RuntimeDataType.valueOf(DataTypeEnum.STRING)),
                new ObjectAttributeInfo("entity", RuntimeDataType.valueOf(DataTypeEnum.STRING)),
                new ObjectAttributeInfo("activation_date", RuntimeDataType.valueOf(DataTypeEnum.DAY)),
                new ObjectAttributeInfo("activation_tid", RuntimeDataType.valueOf(DataTypeEnum.LONG)),
                new ObjectAttributeInfo("creation_date", RuntimeDataType.valueOf(DataTypeEnum.DAY)),
                new ObjectAttributeInfo("creation_tid", RuntimeDataType.valueOf(DataTypeEnum.LONG)),
                new ObjectAttributeInfo("deactivation_date", RuntimeDataType.valueOf(DataTypeEnum.DAY)),
                new ObjectAttributeInfo("deactivation_tid", RuntimeDataType.valueOf(DataTypeEnum.LONG)),
                new ObjectAttributeInfo("deletion_date", RuntimeDataType.valueOf(DataTypeEnum.DAY)),
                new ObjectAttributeInfo("deletion_tid", RuntimeDataType.valueOf(DataTypeEnum.LONG)),
                new ObjectAttributeInfo("last_update_date", RuntimeDataType.valueOf(DataTypeEnum.DAY)),
                new ObjectAttributeInfo("last_update_tid", RuntimeDataType.valueOf(DataTypeEnum.LONG)),
                new ObjectAttributeInfo("last_source_update_date", RuntimeDataType.valueOf(DataTypeEnum.DAY)),
                new ObjectAttributeInfo("last_source_update_tid", RuntimeDataType.valueOf(DataTypeEnum.LONG)),

                new ObjectAttributeInfo("layer", RuntimeDataType.valueOf(DataTypeEnum.STRING)),

                new ObjectAttributeInfo("master_view", RuntimeDataType.valueOf(DataTypeEnum.STRING)),

                new ObjectAttributeInfo("origin", RuntimeDataType.valueOf(DataTypeEnum.STRING)),
                new ObjectAttributeInfo("source_system", RuntimeDataType.valueOf(DataTypeEnum.STRING)),
                new ObjectAttributeInfo("source_timestamp", RuntimeDataType.valueOf(DataTypeEnum.DAY)),

                new ObjectAttributeInfo("nature", RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN)),

                new ObjectAttributeInfo("modified_by", RuntimeDataType.valueOf(DataTypeEnum.STRING))});
    }

    private final NmeEntityId entity;
    /**
     * Layout of the entity's records, used for both the new and the old image.
     */
    private final IObjectFormat format;
    /**
     * Built on the first createDataAccessor call and reused after that, so the column bindings are
     * compiled only once per format instance.
     */
    private DataAccessor accessor = null;

    public DataChangeEventFormat(NmeEntityId entity, IObjectFormat format) {
        this.entity = entity;
        this.format = format;
    }

    public IObjectFormat getMetaFormat() {
        return META_FORMAT;
    }

    public IObjectFormat getDataFormat() {
        return format;
    }

    @Override
    public IObjectSourceProvider createSourceProvider() {
        // The sources are listed as meta, new, old, the same order as the data array in
        // DataChangeEvent. All three are marked as input.
        return new SimpleObjectSourceProvider(new IObjectSource[] {new IObjectSource() {
            @Override
            public String getSourceIdentificationName() {
                return "meta";
            }

            @Override
            public IObjectFormat getRecordFormat() {
                return META_FORMAT;
            }

            @Override
            public boolean isInput() {
                return true;
            }
        }, new IObjectSource() {
            @Override
            public boolean isInput() {
                return true;
            }

            @Override
            public String getSourceIdentificationName() {
                return "new";
            }

            @Override
            public IObjectFormat getRecordFormat() {
                return DataChangeEventFormat.this.format;
            }
        }, new IObjectSource() {
            @Override
            public boolean isInput() {
                return true;
            }

            @Override
            public String getSourceIdentificationName() {
                return "old";
            }

            @Override
            public IObjectFormat getRecordFormat() {
                return DataChangeEventFormat.this.format;
            }
        }});
    }

    /**
     * Static and meta-only, so it can be used where no entity data format is available.
     */
    public static IObjectSourceProvider createMetaSourceProvider() {
        return new SimpleObjectSourceProvider(new IObjectSource[] {new IObjectSource() {
            @Override
            public String getSourceIdentificationName() {
                return "meta";
            }

            @Override
            public IObjectFormat getRecordFormat() {
                return META_FORMAT;
            }

            @Override
            public boolean isInput() {
                return true;
            }
        }});
    }

    @Override
    public INmeDataChangeEvent createEvent(INmeRecordEventBase event) {
        INmeDataChangeEventAccessor accessor = createDataAccessor();
        INmeDataChangeEvent result = new DataChangeEvent();
        for (ObjectAttributeInfo i : format.getColumns()) {
            // The eng_active column is not read by name from the record; it is taken from isActive
            // and wasActive.
            if ("eng_active".equals(i.getName())) {
                accessor.setNewValue(result, i.getName(), PlanColumnHelper.toDqcType(event.isActive()));
                accessor.setOldValue(result, i.getName(), PlanColumnHelper.toDqcType(event.wasActive()));
            } else if ("eng_nature".equals(i.getName())) {
                if (event instanceof INmeMasterRecordEvent) {
                    accessor.setNewValue(result, i.getName(),
                            PlanColumnHelper.toDqcType(((INmeMasterRecordEvent) event).getNature()));
                    accessor.setOldValue(result, i.getName(),
                            PlanColumnHelper.toDqcType(((INmeMasterRecordEvent) event).getOldNature()));
                }
            } else {
                // Every other column copies the current and previous value of the same name into
                // the new and old images.
                accessor.setNewValue(result, i.getName(), PlanColumnHelper.toDqcType(event.getValue(i.getName())));
                accessor.setOldValue(result, i.getName(), PlanColumnHelper.toDqcType(event.getOldValue(i.getName())));
            }
        }

        NmeEventType eventType = event.getEventType();
        // An update that leaves the record inactive is reported as a deletion. For example, UPDATE
        // with isActive false gives event_type "DELETE", while UPDATE with isActive true stays
        // "UPDATE". Other event types pass through unchanged.
        if (eventType == NmeEventType.UPDATE && !event.isActive()) {
            eventType = NmeEventType.DELETE;
        }

        accessor.setMetaValue(result, "id", PlanColumnHelper.toDqcType(event.getRecordId()));
        accessor.setMetaValue(result, "event_type", PlanColumnHelper.toDqcType(eventType.toString()));
        accessor.setMetaValue(result, "entity", PlanColumnHelper.toDqcType(event.getEntity().getName()));
        accessor.setMetaValue(result, "activation_date",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getActivationDate()));
        accessor.setMetaValue(result, "activation_tid",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getActivationTid()));
        accessor.setMetaValue(result, "creation_date",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getCreationDate()));
        accessor.setMetaValue(result, "creation_tid",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getCreationTid()));
        accessor.setMetaValue(result, "deactivation_date",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getDeactivationDate()));
        accessor.setMetaValue(result, "deactivation_tid",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getDeactivationTid()));
        accessor.setMetaValue(result, "deletion_date",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getDeletionDate()));
        accessor.setMetaValue(result, "deletion_tid",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getDeletionTid()));
        accessor.setMetaValue(result, "last_update_date",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getLastUpdateDate()));
        accessor.setMetaValue(result, "last_update_tid",
                PlanColumnHelper.toDqcType(event.getRecordMetadata().getLastUpdateTid()));

        // The remaining meta fields depend on the record layer. Instance events get source-update
        // data, origin and source system. Master events get the view name and modified_by. Match
        // proposals get only layer and master_view. Meta attributes a branch does not name are not
        // written here.
        if (event instanceof INmeInstanceRecordEvent) {
            accessor.setMetaValue(result, "last_source_update_date",
                    PlanColumnHelper.toDqcType(
                            ((INmeInstanceRecordEvent) event).getRecordMetadata().getLastSourceUpdateDate()));
            accessor.setMetaValue(result, "last_source_update_tid",
                    PlanColumnHelper
                            .toDqcType(((INmeInstanceRecordEvent) event).getRecordMetadata().getLastSourceUpdateTid()));
            accessor.setMetaValue(result, "layer", PlanColumnHelper.toDqcType("instance"));

            // Written as null explicitly, so instance events carry no master view.
            accessor.setMetaValue(result, "master_view", null);

            accessor.setMetaValue(result, "origin",
                    ((INmeInstanceRecordEvent) event).getOriginId().getName());
            accessor.setMetaValue(result, "source_system",
                    ((INmeInstanceRecordEvent) event).getSourceSystem().getName());
            accessor.setMetaValue(result, "source_timestamp",
                    PlanColumnHelper.toDqcType(((INmeInstanceRecordEvent) event).getRecordMetadata().getSourceTimestamp()));
        } else if (event instanceof INmeMasterRecordEvent) {
            accessor.setMetaValue(result, "layer", PlanColumnHelper.toDqcType("master"));

            accessor.setMetaValue(result, "master_view",
                    PlanColumnHelper.toDqcType(((INmeMasterRecordEvent) event).getEntity().getView().getName()));

            accessor.setMetaValue(result, "origin", null);
            accessor.setMetaValue(result, "source_system", null);

            accessor.setMetaValue(result, "modified_by",
                    PlanColumnHelper.toDqcType(((INmeMasterRecordEvent) event).getModifiedBy()));
        } else if (event instanceof INmeMatchProposalRecordEvent) {
            accessor.setMetaValue(result, "layer", PlanColumnHelper.toDqcType("match_proposal"));

            accessor.setMetaValue(result, "master_view", null);
        } else {
            // Any other event class is rejected after its column values were already written. The
            // partly filled result is then dropped along with the exception.
            throw new IllegalArgumentException("Unknown event type " + event.getClass());
        }

        return result;
    }

    @Override
    public INmeDataChangeEventAccessor createDataAccessor() {
        if (accessor == null) {
            accessor = new DataAccessor();
        }

        return accessor;
    }

    @Override
    public ISerializer<INmeDataChangeEvent> createSerializer() {
        return new DataChangeEventSerializer();
    }

    /**
     * The wire layout is meta object, new image, old image, back to back in one stream.
     * deserialize must read them in that order, and the reader must use a format with the same
     * data layout as the writer.
     */
    public class DataChangeEventSerializer implements ISerializer<INmeDataChangeEvent> {

        private ISerializer<IObject> dataSerializer;
        private ISerializer<IObject> metaSerializer;

        private DataChangeEventSerializer() {
            // The raw cast presents the generic object serializers as ISerializer<IObject>.
            dataSerializer = (ISerializer) new GenericIObjectSerializer(format);
            metaSerializer = (ISerializer) new GenericIObjectSerializer(META_FORMAT);
        }

        @Override
        public void serialize(INmeDataChangeEvent object, OutputStream output) throws IOException {
            // Only events built by a DataChangeEventFormat can be written. Any other
            // INmeDataChangeEvent implementation fails here with ClassCastException.
            DataChangeEvent event = (DataChangeEvent) object;
            metaSerializer.serialize(event._meta, output);
            dataSerializer.serialize(event._new, output);
            dataSerializer.serialize(event._old, output);
        }

        @Override
        public INmeDataChangeEvent deserialize(InputStream input) throws IOException {
            IObject _meta = metaSerializer.deserialize(input);
            IObject _new = dataSerializer.deserialize(input);
            IObject _old = dataSerializer.deserialize(input);
            // The three objects are wrapped in an event tied to this format, so it reports this
            // format's entity and data format.
            return new DataChangeEvent(_meta, _new, _old);
        }

    }

    /**
     * The data array holds the same three objects as the fields, not copies. A change made through
     * the accessor therefore shows in getData too.
     */
    public class DataChangeEvent implements INmeDataChangeEvent {
        private final IObject _meta;
        private final IObject _new;
        private final IObject _old;
        private final IObject[] data;

        @Override
        public IObject[] getData() {
            return data;
        }

        @Override
        public IObjectFormat getDataFormat() {
            return format;
        }

        @Override
        public IObjectFormat getMetaFormat() {
            return META_FORMAT;
        }

        @Override
        public DataChangeEventFormat getFormat() {
            return DataChangeEventFormat.this;
        }

        @Override
        public NmeEntityId getEntityId() {
            return entity;
        }

        private DataChangeEvent() {
            // Starts from empty objects made by the meta format and by the entity's data format,
            // one for each image.
            this(META_FORMAT.createNewObject(), format.createNewObject(), format.createNewObject());
        }

        private DataChangeEvent(IObject _meta, IObject _new, IObject _old) {
            this._meta = _meta;
            this._new = _new;
            this._old = _old;
            this.data = new IObject[] {_meta, _new, _old};
        }
    }

    /**
     * Maps column names to compiled attribute bindings. The new and old images share one map
     * because they use the same data format; the meta object has its own map.
     */
    public class DataAccessor implements INmeDataChangeEventAccessor {
        private Map<String, IObjectAttributeAccessor> columnAccessors = null;
        private Map<String, IObjectAttributeAccessor> metaAccessors = null;

        private DataAccessor() {
            columnAccessors = compileBindings(format);
            metaAccessors = compileBindings(META_FORMAT);
        }

        /**
         * The format parameter hides the field of the same name, so each map is bound to the
         * format passed in. A LinkedHashMap keeps column order. If a name appears twice, the later
         * binding replaces the earlier one.
         */
        private Map<String, IObjectAttributeAccessor> compileBindings(IObjectFormat format) {
            ObjectAttributeInfo[] columns = format.getColumns();
            Map<String, IObjectAttributeAccessor> accessors = new LinkedHashMap<>(columns.length);
            for (ObjectAttributeInfo i : columns) {
                accessors.put(i.getName(), format.createBinding(i.getName()));
            }

            return accessors;
        }

        /**
         * Both an unknown column and a null map give the same "not found"
         * IllegalArgumentException, so callers get no null accessor back.
         */
        private IObjectAttributeAccessor getAccessor(Map<String, IObjectAttributeAccessor> accessors, String column) {
            if (accessors == null) {
                throw new IllegalArgumentException("Column " + column + " not found");
            }

            IObjectAttributeAccessor accessor = accessors.get(column);
            if (accessor == null) {
                throw new IllegalArgumentException("Column " + column + " not found");
            } else {
                return accessor;
            }
        }

        @Override
        public Object getMetaValue(INmeDataChangeEvent event, String column) {
            // Each getter and setter casts to DataChangeEvent, so it works only on events from a
            // DataChangeEventFormat. The map chosen and the object it is applied to must match, as
            // in meta bindings on the meta object.
            DataChangeEvent realEvent = (DataChangeEvent) event;
            return getAccessor(metaAccessors, column).get(realEvent._meta);
        }

        @Override
        public Object getNewValue(INmeDataChangeEvent event, String column) {
            DataChangeEvent realEvent = (DataChangeEvent) event;
            return getAccessor(columnAccessors, column).get(realEvent._new);
        }

        @Override
        public Object getOldValue(INmeDataChangeEvent event, String column) {
            DataChangeEvent realEvent = (DataChangeEvent) event;
            // Uses the same column bindings as getNewValue, applied to the old image instead.
            return getAccessor(columnAccessors, column).get(realEvent._old);
        }

        @Override
        public void setMetaValue(INmeDataChangeEvent event, String column, Object value) {
            DataChangeEvent realEvent = (DataChangeEvent) event;
            // Writes go straight into the event's meta object; the event object itself is not
            // replaced.
            getAccessor(metaAccessors, column).set(realEvent._meta, value);
        }

        @Override
        public void setNewValue(INmeDataChangeEvent event, String column, Object value) {
            DataChangeEvent realEvent = (DataChangeEvent) event;
            getAccessor(columnAccessors, column).set(realEvent._new, value);
        }

        @Override
        public void setOldValue(INmeDataChangeEvent event, String column, Object value) {
            DataChangeEvent realEvent = (DataChangeEvent) event;
            // Same bindings as setNewValue, written into the old image.
            getAccessor(columnAccessors, column).set(realEvent._old, value);
        }
    }

}
