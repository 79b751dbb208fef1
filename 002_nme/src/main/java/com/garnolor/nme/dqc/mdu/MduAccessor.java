/*
 * Collects MDU output values and key updates, joins them by instance id with instance or master
 * records, and writes the updated records back. A single generic joiner keyed by Long ids holds
 * three slots: the entity record (slot 0), the output record built from a value map (slot 1), and
 * key entries (slot 2). Callers register key names with getKeyIndex, feed records through the add
 * methods, then call processUpdate or processUpdateMaster once to run the join. When the
 * persistence access mode is full or reprocess, the ids of added output records are tracked so
 * that existing key rows for those ids can be loaded from each key table before joining. loadKeys
 * follows the same pattern: it reads the instance record holder and joins its records with their
 * stored keys.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.serialize.Serialize;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.mdu.IMduLogging;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordHolder.INmeRecordWriter;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner.Joined;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.dqc.mdu.MduMatchingOperation.MduOutputColumn;
import com.garnolor.nme.io.DisposableHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Implementation of MDU accessor.
 */
public class MduAccessor extends MduAccessorBase implements IDisposableHandler {

    /**
     * Expander whose methods all do nothing; it is returned instead of a real expander when the
     * access mode is no-access or reprocess.
     */
    @SuppressWarnings("rawtypes")
    private static final IExpander ZEROFEXPAND = new IExpander<Object>() {
        @Override
        public void addFetchKeys(Object... keys) {
        }

        @Override
        public void fetchRecords(IExpanderClient client) {
        }

        @Override
        public void dispose() {
        }
    };

    //
    // fields
    //

    private final INmeBatchTransaction tran;

    /**
     * Instance accessor; it supplies the record holder for loadKeys, the in-lists for createIdList
     * and the slot 0 serializer in the instance constructor.
     */
    private final INmeBatchInstanceAccessor acc;

    private final NmeBatchPersistenceAccessMode persistenceAccessMode;

    /**
     * True for full or reprocess access; it enables both id tracking in addOutputRecord and
     * loading of old keys before the join.
     */
    private final boolean commonAccess;

    /**
     * Distinct ids of added output records, filled only when commonAccess is set and read by
     * addOldKeys.
     */
    private final INmeUniquer<Long> inputIds;

    /**
     * Locked record format with one read-write column per output column, in list order.
     */
    private final IRecordFormat outFmt;

    /**
     * One setter per output column, in the same order as the format columns.
     */
    private final OutputSetter[] outSetters;

    /**
     * Joins records by instance id; its serializers line up with slots JINST, JOUTP and JKEYS, in
     * that order.
     */
    private final INmeRecordJoiner<Long> joiner;

    /**
     * Registered key names mapped to their key table index; getKeyIndex rejects a name that is
     * already here.
     */
    private final Map<String, Integer> names = new HashMap<>();

    private static final int JINST = 0;

    private static final int JOUTP = 1;

    private static final int JKEYS = 2;

    /**
     * Creates instance working with instance records.
     */
    public MduAccessor(final INmeBatchTransaction tran, final INmeInstanceEntity entity, final INmeBatchInstanceAccessor acc, final List<MduOutputColumn> outpuColumns, final NmeBatchPersistenceAccessMode persistenceAccessMode) throws NmeException {
        // Both constructors differ only in the serializer used for slot 0: this one uses the
        // instance accessor's serializer.
        super(tran.getTransaction(), entity);
        this.tran = tran;
        this.acc = acc;

        inputIds = tran.createLongUniquer();

        this.outFmt = createOutputFormat(outpuColumns);
        this.outSetters = createOutputSetters(this.outFmt, outpuColumns);

        this.persistenceAccessMode = persistenceAccessMode;
        // Example: reprocess access gives commonAccess true, while the expander overrides still
        // return ZEROFEXPAND for it.
        commonAccess = persistenceAccessMode.isFullAccess() || persistenceAccessMode.isReprocessAccess();

        // Slot serializers: instance records, output records from outFmt, and KeyEntry values
        // whose xid is written with the transaction's xid serializer.
        this.joiner = tran.createGenericJoiner(Long.class, acc.getSerializer(), this.outFmt.serializer(), new KeyEntrySerializer(ptran.getXidSerializer()), Serialize.STRING);
    }

    /**
     * Creates instance working with master records.
     */
    public MduAccessor(final INmeBatchTransaction tran, final INmeInstanceEntity entity, final INmeBatchInstanceAccessor acc, final INmeBatchMasterAccessor masterAccessor, final List<MduOutputColumn> outpuColumns, final NmeBatchPersistenceAccessMode persistenceAccessMode) throws NmeException {
        super(tran.getTransaction(), entity);
        this.tran = tran;
        this.acc = acc;

        inputIds = tran.createLongUniquer();

        this.outFmt = createOutputFormat(outpuColumns);
        this.outSetters = createOutputSetters(this.outFmt, outpuColumns);

        this.persistenceAccessMode = persistenceAccessMode;
        commonAccess = persistenceAccessMode.isFullAccess() || persistenceAccessMode.isReprocessAccess();

        // Slot 0 here holds master records, so it uses the master accessor's serializer; acc is
        // still kept for the instance-based helpers.
        this.joiner = tran.createGenericJoiner(Long.class, masterAccessor.getSerializer(), this.outFmt.serializer(), new KeyEntrySerializer(ptran.getXidSerializer()), Serialize.STRING);
    }

    /**
     * Returns key table index for the key name and registers the name.
     * If the key name is already known, exception is thrown.
     *
     * @param name key name
     * @return index
     */
    public int getKeyIndex(final String name) {
        // Example: calling getKeyIndex("k") twice throws on the second call, so each key name maps
        // to one index for the whole run.
        if (names.containsKey(name))
            throw new IllegalStateException("key '" + name + "' already used");
        final int idx = entity.getKeyTableIndex(name);
        names.put(name, idx);
        return idx;
    }

    /**
     * Adds instance record.
     */
    public void addInstanceRecord(final long id, final INmeBatchInstanceRecord rec) throws NmeException {
        joiner.addRecord(id, JINST, rec);
    }

    /**
     * Adds master record.
     */
    public void addMasterRecord(final long id, final INmeBatchMasterRecord rec) throws NmeException {
        // Master records share slot JINST with instance records; processJoinedMaster reads them
        // back from that slot.
        joiner.addRecord(id, JINST, rec);
    }

    /**
     * Adds output record.
     * It is stored by instance id.
     *
     * @param id    instance id
     * @param map   map of values establishing output record
     * @throws NmeException
     */
    public void addOutputRecord(final long id, final Map<String, Object> map) throws NmeException {
        final Long idL = id;

        // Only tracked under full or reprocess access; addOldKeys later uses these ids to fetch
        // existing key rows.
        if (commonAccess)
            inputIds.addItem(idL);

        final IRecord rec = outFmt.createNewRecord();

        // Each setter copies map.get(column name) into the new record, so a column missing from
        // the map is set to null.
        for (final OutputSetter setter : this.outSetters)
            setter.set(rec, map);

        joiner.addRecord(idL, JOUTP, rec);
    }

    /**
     * Adds key updates.
     * Update is stored by instance id and key index (previously retrieved from key name).
     *
     * @param idx   index of key name
     * @param id    instance id
     * @param keys  key values to add
     * @throws NmeException
     */
    public synchronized void addUpdateKeys(final int idx, final Long id, final String... keys) throws NmeException {
        // Each key becomes its own KeyEntry with a null xid, which marks it as not yet stored; an
        // empty keys array adds nothing.
        for (final String key : keys)
            joiner.addRecord(id, JKEYS, new KeyEntry(idx, null, key));
    }

    /**
     * Joins output records and key updates with instance records, sets output columns and key updates
     * on the instance records and writes them.
     *
     * @param insWriter instance record writer to get found instances
     * @throws NmeException
     */
    public void processUpdate(final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> insWriter) throws NmeException {
        // Old keys are added before rewind, so every addition, including keys fetched here,
        // happens before reading begins with getNext.
        if (commonAccess)
            for (final Entry<String, Integer> me : names.entrySet())
                addOldKeys(me.getKey(), me.getValue());

        // Reset only after addOldKeys has read the distinct ids.
        inputIds.reset();
        joiner.rewind();

        Joined<Long> joined;
        while ((joined = joiner.getNext()) != null)
            processJoined(joined, insWriter);

        // After reading, the joiner is reset and the writer closed; the writer is closed even when
        // no joined record was found.
        joiner.reset();
        insWriter.close();
    }

    /**
     * Joins output records and key updates with master records, sets output columns and key updates
     * on the master records and writes them.
     *
     * @param masWriter master record writer to get found instances
     * @throws NmeException
     */
    public void processUpdateMaster(final INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> masWriter) throws NmeException {
        // Same sequence as processUpdate, but joined entries are applied to master records.
        if (commonAccess)
            for (final Entry<String, Integer> me : names.entrySet())
                addOldKeys(me.getKey(), me.getValue());

        inputIds.reset();
        joiner.rewind();

        Joined<Long> joined;
        while ((joined = joiner.getNext()) != null)
            processJoinedMaster(joined, masWriter);

        joiner.reset();
        masWriter.close();
    }

    /**
     * Creates key expander (if persistence access mode enables it - returning zero expander otherwise).
     */
    @Override
    public IExpander<String> createKeyExpander(final String name, final Collection<String> outCols, final IMduLogging log) throws NmeException {
        // A real expander is built only when access is neither no-access nor reprocess; example:
        // reprocess access yields ZEROFEXPAND.
        if (!persistenceAccessMode.isNoAccess() && !persistenceAccessMode.isReprocessAccess())
            return super.createKeyExpander(name, outCols, log);

        return ZEROFEXPAND;
    }

    /**
     * Creates instance group expander (if persistence access mode enables it - returning zero expander otherwise).
     */
    @Override
    public IExpander<Long> createGroupExpander(final String name, final Collection<String> outCols) throws NmeException {
        if (!persistenceAccessMode.isNoAccess() && !persistenceAccessMode.isReprocessAccess())
            return super.createGroupExpander(name, outCols);

        return ZEROFEXPAND;
    }

    @Override
    protected INmeUniquer<Long> createLongUniquer() throws NmeException {
        return tran.createLongUniquer();
    }

    @Override
    protected INmeUniquer<String> createStringUniquer() throws NmeException {
        return tran.createStringUniquer();
    }

    @Override
    protected INmeUnorderedInList<Map<String, Object>> createIdList(final String columnName, final Collection<String> outCols) throws NmeException {
        // Looks up instance rows by the given column, limited to the existing search scope and
        // returning the requested output columns.
        return acc.createUnorderedDbInList(columnName, SearchScope.EXISTING, outCols);
    }

    @Override
    protected INmeUnorderedInList<Map<String, Object>> createMasterIdList(final String columnName, final Map<String, Object> search, final Collection<String> outCols, final INmeMasterEntity masterEntity) throws NmeException {
        // Same as createIdList, but on the accessor of the given master entity and with an extra
        // search map.
        return tran.getMasterAccessor(masterEntity).createUnorderedDbInList(columnName, search, SearchScope.EXISTING, outCols);
    }

    @Override
    public void dispose() throws NmeException {
        // Base resources are released first; a failure in the joiner's dispose is wrapped in
        // NmeException.
        super.dispose();
        inputIds.dispose();
        try {
            joiner.dispose();
        }
        catch (final Exception e) {
            throw new NmeException(e);
        }
    }

    /**
     * Joins every instance record in the record holder with the rows already stored in each
     * registered key table and writes the records back with those keys as key updates. The holder
     * is read once for the records and once more per key name to collect ids; the joiner is filled
     * completely before rewind, then reset after the pass.
     */
    public void loadKeys() throws NmeException {

        for (final INmeBatchInstanceRecord rec: acc.getRecordHolder().openReader())
            addInstanceRecord(rec.getId(), rec);

        for (final Entry<String, Integer> me: names.entrySet()) {
            final String name = me.getKey();

            final int idx = me.getValue();

            final INmeTableAccessor keyAcc = ptran.getTableAccessor(entity.getKeyTable(name));
            // In-list over the key table's instance_id column; each matched row carries its xid
            // and its uni_key value.
            final INmeUnorderedInList<INmeTableRecord> keyInList = keyAcc.createUnorderedInList("instance_id", null);
            try {
                for (final INmeBatchInstanceRecord rec: acc.getRecordHolder().openReader())
                    keyInList.addRequest(rec.getId());

                for (final INmeTableRecord keyRec: keyInList.getMatched())
                    joiner.addRecord((Long) keyRec.getValue("instance_id"), JKEYS, new KeyEntry(idx, keyRec.getXid(), (String) keyRec.getValue("uni_key")));
            }
            finally {
                // Disposed in finally so that a failure while requesting or reading matches does
                // not leak the in-list.
                DisposableHolder.safeDispose(keyInList);
            }
        }

        joiner.rewind();

        final INmeRecordWriter<INmeBatchInstanceRecord> insWriter = acc.getRecordHolder().openWriter();
        Joined<Long> joined;
        while ((joined = joiner.getNext()) != null)
            processJoinedKeys(joined, insWriter);

        joiner.reset();
        insWriter.close();
    }

    /**
     * Applies every key entry of one joined id to its instance record and writes it; unlike
     * processJoined, no output record is needed. An id with key rows but no instance record in
     * slot JINST throws.
     */
    private void processJoinedKeys(final Joined<Long> joined, final INmeRecordWriter<INmeBatchInstanceRecord> insWriter) throws NmeException {
        final INmeBatchInstanceRecord insRec = this.<INmeBatchInstanceRecord> getJoinedRec(joined, JINST);

        if (insRec == null)
            throw new IllegalStateException("Joiner returns no instance record");

        for (final Object o: joined.data[JKEYS]) {
            final KeyEntry ke = (KeyEntry) o;
            // Keys are clipped before being applied, both here and in the update paths.
            insRec.addKeyUpdate(ke.idx, ke.xid, clipKey(ke.key));
        }

        insWriter.addRecord(insRec);
    }

    //
    //  PRIVATE METHODS
    //

    //
    // Static methods
    //

    private static IRecordFormat createOutputFormat(final List<MduOutputColumn> outputColumns) {
        // Column order follows the output column list, and the format is locked once all columns
        // are added.
        final StandardRecordFormat srf = new StandardRecordFormat();

        for (final MduOutputColumn moc : outputColumns)
            srf.addColumn(new ColumnInfo(moc.type.toDqcColumnType(), moc.name, AccessMode.RW));
        srf.lock();
        return srf;
    }

    private static OutputSetter[] createOutputSetters(final IRecordFormat fmt, final List<MduOutputColumn> outputColumns) {
        final Collection<OutputSetter> out = new ArrayList<>();
        for (final MduOutputColumn moc : outputColumns)
            out.add(new OutputSetter(moc.name, fmt.createBinding(moc.name, AccessMode.RW), moc.type == EntityColumnType.LONG_INT, moc.canHaveOverride));

        return out.toArray(new OutputSetter[out.size()]);
    }

    /**
     * Loads key records for accumulated instance ids.
     *
     * @param name key name
     * @param idx index assigned to the key name
     * @throws NmeException
     */
    private void addOldKeys(final String name, final int idx) throws NmeException {
        // Fetches existing rows of this key table whose instance_id is among the tracked output
        // ids and adds them to slot JKEYS with their stored xid. These are added next to the new
        // keys from addUpdateKeys for the same id.
        final INmeTableAccessor keyAcc = ptran.getTableAccessor(entity.getKeyTable(name));
        final INmeUnorderedInList<INmeTableRecord> idInList = keyAcc.createUnorderedInList("instance_id", null);
        for (final Long id: inputIds.getDistinctItems())
            idInList.addRequest(id);
        for (final INmeTableRecord keyRec: idInList.getMatched())
            joiner.addRecord((Long) keyRec.getValue("instance_id"), JKEYS, new KeyEntry(idx, keyRec.getXid(), (String) keyRec.getValue("uni_key")));
        idInList.dispose();
    }


    /**
     * Performs actual processing of one joined instance.
     */
    private void processJoined(final Joined<Long> joined, final INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> insWriter) throws NmeException {
        // Three cases: both records missing throws; instance without output is written unchanged,
        // including any key entries not applied; output without instance is dropped.
        final INmeBatchInstanceRecord insRec = this.<INmeBatchInstanceRecord> getJoinedRec(joined, JINST);
        final IRecord outRec = this.<IRecord> getJoinedRec(joined, JOUTP);

        if (insRec == null) {
            if (outRec == null)
                throw new IllegalStateException("joiner returns no instance nor output record");
        }
        else if (outRec != null) {

            // Output columns are applied before the key updates, and key updates are applied only
            // when an output record exists for the id.
            for (final OutputSetter setter : this.outSetters)
                setter.set(insRec, outRec);

            for (final Object o: joined.data[JKEYS]) {
                final KeyEntry ke = (KeyEntry) o;
                insRec.addKeyUpdate(ke.idx, ke.xid, clipKey(ke.key));
            }

        }

        // Example: an id with an instance record but no output record still reaches the writer, so
        // the writer receives every joined instance record.
        if (insRec != null)
            insWriter.addRecord(insRec);
    }

    /**
     * Performs actual processing of one joined master.
     */
    private void processJoinedMaster(final Joined<Long> joined, final INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> writer) throws NmeException {
        // Same three cases as processJoined, applied to a master record taken from slot JINST.
        final INmeBatchMasterRecord rec = this.<INmeBatchMasterRecord> getJoinedRec(joined, JINST);
        final IRecord outRec = this.<IRecord> getJoinedRec(joined, JOUTP);

        if (rec == null) {
            if (outRec == null)
                throw new IllegalStateException("joiner returns no instance nor output record");
        }
        else if (outRec != null) {
            for (final OutputSetter setter : this.outSetters)
                setter.set(rec, outRec);

            for (final Object o: joined.data[JKEYS]) {
                final KeyEntry ke = (KeyEntry) o;
                rec.addKeyUpdate(ke.idx, ke.xid, clipKey(ke.key));
            }
        }

        if (rec != null)
            writer.addRecord(rec);
    }

    /**
     * Returns the first record in slot s, or null when the slot is null or empty; any further
     * records in that slot are ignored.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getJoinedRec(final Joined<Long> j, final int s) {
        final Object[] data = j.data[s];
        if (data == null || data.length == 0)
            return null;
        else
            return (T) data[0];
    }

    //
    // PRIVATE STRUCTURES
    //

    /**
     * Helper class for fetching and storing output columns.
     */
    private static class OutputSetter {

        //
        // fields
        //

        protected final String name;

        /**
         * Binding to this column in the output format; it is used both to fill output records and
         * to read them back.
         */
        protected final Binding binding;

        /**
         * Set for LONG_INT columns; numeric values are then converted with longValue, e.g. an
         * Integer 42 becomes the Long 42.
         */
        protected final boolean lint;

        /**
         * When set, a non-null override on the target record stops the column from being written.
         */
        protected final boolean canHaveOverride;

        private OutputSetter(final String name, final Binding binding, final boolean lint, final boolean canHaveOverride) {
            this.name = name;
            this.binding = binding;
            this.lint = lint;
            this.canHaveOverride = canHaveOverride;
        }

        protected void set(final IRecord rec, final Map<String, Object> mapRec) {
            // A name missing from the map gives null, which is written as the column value.
            binding.set(rec, mapRec.get(name));
        }

        protected void set(final INmeBatchInstanceRecord nmeRec, final IRecord rec) {
            // Override check comes first, so an overridden column keeps its value even when the
            // output record holds a new one.
            if (canHaveOverride && nmeRec.getOverride(name) != null)
                return;
            Object v = binding.get(rec);
            if (lint && v != null)
                v = ((Number) v).longValue();
            nmeRec.setValue(name, v);
        }

        /**
         * Same logic as the instance variant, applied to a master record.
         */
        protected void set(final INmeBatchMasterRecord nmeRec, final IRecord rec) {
            if (canHaveOverride && nmeRec.getOverride(name) != null)
                return;
            Object v = binding.get(rec);
            if (lint && v != null)
                v = ((Number) v).longValue();
            nmeRec.setValue(name, v);
        }

    }

    /**
     * One entry of key value.
     */
    private static class KeyEntry {

        //
        // fields
        //

        private final int idx;

        /**
         * Xid of the stored key row, or null for a key added through addUpdateKeys.
         */
        private final Object xid;

        private final String key;

        private KeyEntry(final int idx, final Object xid, final String key) {
            this.idx = idx;
            this.xid = xid;
            this.key = key;
        }

        @Override
        public String toString() {
            return idx + ":" + xid + ":" + key;
        }
    }

    /**
     * Serializer for key entry.
     */
    private static class KeyEntrySerializer implements ISerializer<KeyEntry> {

        //
        // fields
        //

        private final ISerializer<Object> xidSerializer;

        private KeyEntrySerializer(final ISerializer<Object> xidSerializer) {
            this.xidSerializer = xidSerializer;
        }

        @Override
        public void serialize(final KeyEntry object, final OutputStream output) throws IOException {
            // Field order is idx, xid, key; deserialize reads them in the same order, so both
            // methods must change together.
            Serialize.serializeInt(object.idx, output);
            xidSerializer.serialize(object.xid, output);
            Serialize.serializeString(object.key, output);
        }

        @Override
        public KeyEntry deserialize(final InputStream input) throws IOException {
            final int idx = Serialize.deserializeInt(input);
            final Object xid= xidSerializer.deserialize(input);
            final String key = Serialize.deserializeString(input);
            return new KeyEntry(idx, xid, key);
        }
    }

}
