/*
 * Keeps a per-entity registry of blob formats in a table of id, entity name and format text, with
 * ids drawn from their own sequence. registerFormat compares an entity's current columns with its
 * newest stored format, then either returns that format or stores a new one. getFormat rebuilds
 * any stored format by id. A format's identity is its ordered list of column names and types,
 * encoded as text by NmeHistoryFormat and decoded into NmeHistoryBlobColumn instances.
 */
package com.garnolor.nme.history.model;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmeSimpleTable;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.persistence.NmeSortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of class {@link NmeHistoryFormat}.
 * Ensures that each same format is assigned the same id, and handles loading of stored formats.
 */
public class NmeHistoryFormatProvider {
    private static final String FORMAT_ID_SEQ = "_fmt_seq";
    private final INmeIdGenerator formatIdGenerator;

    private static final String TABLE_FORMATS = "_formats";
    private static final String TABLE_FORMATS_ID = "id";
    private static final String TABLE_FORMATS_ENTITY = "entity";
    private static final String TABLE_FORMATS_FORMAT = "format";

    private final INmeSimpleTable formatsTable;


    public NmeHistoryFormatProvider(INmePersistenceLayer persistenceLayer, INmeConfigContext ctx) throws NmeException {
        // Every registered format takes its id from this sequence.
        this.formatIdGenerator = persistenceLayer.createIdGenerator(FORMAT_ID_SEQ);

        List<INmePersistentColumn> cols = new ArrayList<>();
        cols.add(new NmePersistentColumnImpl(TABLE_FORMATS_ID, EntityColumnType.LONG_INT));
        cols.add(new NmePersistentColumnImpl(TABLE_FORMATS_ENTITY, EntityColumnType.STRING, 256));
        cols.add(new NmePersistentColumnImpl(TABLE_FORMATS_FORMAT, EntityColumnType.STRING));
        // The table is keyed by id. The entity column is limited to 256 characters, and the format
        // text has no size given.
        this.formatsTable = persistenceLayer.registerSimpleTable(TABLE_FORMATS, cols, TABLE_FORMATS_ID, Collections.emptyList());
    }

    /**
     * Register a new format to persistence layer.
     * If the same format already exists, return that format, otherwise register a new one.
     *
     * @param entityName  name of entity
     * @param blobColumns blob columns of entity
     * @return a {@link NmeHistoryFormat} instance
     * @throws NmeException
     */
    public NmeHistoryFormat registerFormat(String entityName, List<NmeHistoryColumn> blobColumns)
            throws NmeException {
        // first find the latest format in persistence
        Map<String, Object> params = Collections.singletonMap(TABLE_FORMATS_ENTITY, entityName);
        // Only the first row in descending id order is fetched, which is the entity's newest
        // format. Reverting to an older column layout therefore still registers a new id: formats
        // A, B, then A again give three rows.
        NmeOrderDefinition orderBy = new NmeOrderDefinition(TABLE_FORMATS_ID, NmeSortType.DESC);
        List<INmeTableRecord> records = this.formatsTable
                .findList(params, 0, 1, orderBy);

        NmeHistoryFormat currentFormat = new NmeHistoryFormat(blobColumns);
        NmeHistoryFormat storedFormat = null;
        for (INmeTableRecord rec : records) {
            // compare existing formats
            NmeHistoryFormat fmt = NmeHistoryFormat.deserialize(rec);
            // At most one stored format is checked. A match means the same columns in the same
            // positions.
            if (NmeHistoryFormat.compareFormats(fmt, currentFormat )) {
                storedFormat = fmt;
            }
        }
        if (storedFormat == null) {
            // create new format!
            long id = this.formatIdGenerator.nextValue();
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put(TABLE_FORMATS_ID, id);
            dataMap.put(TABLE_FORMATS_ENTITY, entityName);
            dataMap.put(TABLE_FORMATS_FORMAT, currentFormat.serialize());
            this.formatsTable.insertRecord(dataMap);
            // Reads the row back, so the result carries the stored id and decoded columns rather
            // than currentFormat, whose id is -1.
            storedFormat = getFormat(id);
        }
        return storedFormat;
    }

    /**
     * Get a history format of given id.
     *
     * @param id format id
     * @return instance of {@link NmeHistoryFormat}
     */
    public NmeHistoryFormat getFormat(long id) throws NmeException {
        INmeTableRecord record = this.formatsTable.findByPk(id);
        return NmeHistoryFormat.deserialize(record);
    }

    /**
     * Represents a registered blob format.
     */
    public static class NmeHistoryFormat {
        private static final char DELIMITER = ';';

        private final long formatId;
        private final List<INmePersistentColumn> blobColumns;

        /** Format built from current columns, not yet stored. */
        NmeHistoryFormat(List<NmeHistoryColumn> blobColumns) {
            // -1 marks a format that is not stored; registerFormat never returns such an instance.
            this.formatId = -1;
            this.blobColumns = new ArrayList<>(blobColumns);
        }

        /** Deserialization, sets everything. */
        NmeHistoryFormat(long formatId, List<INmePersistentColumn> blobColumns) {
            this.formatId = formatId;
            this.blobColumns = blobColumns;
        }

        public long getFormatId() {
            return this.formatId;
        }

        public List<INmePersistentColumn> getBlobColumns() {
            return this.blobColumns;
        }

        /**
         * Compare two formats.
         *
         * @param fmt1 first format
         * @param fmt2 second format
         * @return {@code true} if the formats are the same (have same columns)
         */
        static boolean compareFormats(NmeHistoryFormat fmt1, NmeHistoryFormat fmt2) {
            // Formats are equal when they have the same size and the same name and type at each
            // position. Size is ignored, and order counts: [a STRING, b LONG_INT] against [b
            // LONG_INT, a STRING] gives false.
            List<INmePersistentColumn> cols1 = fmt1.getBlobColumns();
            List<INmePersistentColumn> cols2 = fmt2.getBlobColumns();
            if (cols1.size() != cols2.size()) {
                return false;
            }
            for (int i = 0; i < cols1.size(); i++) {
                INmePersistentColumn col1 = cols1.get(i);
                INmePersistentColumn col2 = cols2.get(i);
                if (!col1.getName().equals(col2.getName())) {
                    return false;
                }
                if (col1.getType() != col2.getType()) {
                    return false;
                }
            }
            return true;
        }

        static NmeHistoryFormat deserialize(INmeTableRecord record) {
            long id = ((Long) record.getValue(TABLE_FORMATS_ID));
            String data = (String) record.getValue(TABLE_FORMATS_FORMAT);

            List<INmePersistentColumn> columns = new ArrayList<>();
            // Null or empty text decodes to a format with no columns.
            if (data != null && data.length() > 0) {
                // split by semicolon
                String[] arr = StringUtil.split(data, DELIMITER, false);
                // Fields come in name and type pairs, so an odd count cannot be decoded.
                if (arr.length % 2 != 0) {
                    throw new IllegalArgumentException("Cannot parse given data, odd number of fields: " +
                            data);
                }
                for (int i = 0; i < arr.length; i += 2) {
                    String name = arr[i];
                    // Enum valueOf throws IllegalArgumentException for a type name that is not a
                    // constant.
                    EntityColumnType type = EntityColumnType.valueOf(arr[i + 1]);

                    columns.add(new NmeHistoryBlobColumn(name, type));
                }
            }


            return new NmeHistoryFormat(id, columns);
        }

        /**
         * Writes "name;TYPE;" for each column, trailing delimiter included: columns a STRING and b
         * LONG_INT give "a;STRING;b;LONG_INT;". Since deserialize reads pairs split on ';', names
         * must not contain it.
         */
        String serialize() {
            StringBuilder sb = new StringBuilder();
            for (INmePersistentColumn col : this.blobColumns) {
                sb.append(col.getName()).append(DELIMITER).append(col.getType().name()).append(DELIMITER);
            }

            return sb.toString();
        }
    }

    /**
     * {@link INmePersistentColumn} implementation for dynamic properties.
     */
    private static class NmeHistoryBlobColumn implements INmePersistentColumn {
        /**
         * Columns rebuilt from stored format text carry only a name and a type.
         */
        private final String name;
        private final EntityColumnType type;

        public NmeHistoryBlobColumn(String name, EntityColumnType type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public EntityColumnType getType() {
            return this.type;
        }

        public int getSize() {
            // Stored text keeps no size, so asking a decoded column for its size throws. This
            // covers every column of a format returned by registerFormat or getFormat.
            throw new UnsupportedOperationException(getClass().getSimpleName() + " does not have size");
        }
    }
}
