/*
 * Describes a record layout: an ordered list of typed columns, the columns to index, and a
 * serializer built from the column types. getStandard builds the one fixed layout, assembled from
 * helper methods that each append a group of columns. The generator, the file storage and the
 * database code all depend on this same column order.
 */
package com.garnolor.nme.tool.perf;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.io.serialized.ArraySerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NmePerfTestRecordType {
    private final String name;
    private final List<NmePerfTestColumn> columns;
    private final ISerializer<NmePerfTestRecord> serializer;
    private final List<String> indexedColumns;

    private NmePerfTestRecordType(String name, List<NmePerfTestColumn> columns, List<String> indexedColumns) {
        this.name = name;
        this.columns = columns;
        // The serializer gets the types in column order, so record arrays must keep that order to
        // round-trip.
        final List<EntityColumnType> typeList = new ArrayList<EntityColumnType>();
        for (final NmePerfTestColumn column : columns) {
            typeList.add(column.getType());
        }
        this.serializer = new NmePerfTestSerializer(typeList);
        this.indexedColumns = indexedColumns;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        sb.append(", ").append(columns.size()).append(" columns");
        return sb.toString();
    }

    /**
     * Builds 80 columns: id, ten string groups of five (50), three date groups of five (15), and
     * 14 metadata columns.
     */
    public static NmePerfTestRecordType getStandard() {
        final List<NmePerfTestColumn> columns = new ArrayList<NmePerfTestColumn>();
        columns.add(new NmePerfTestColumn("id", EntityColumnType.LONG_INT));
        addLogicalStringColumn(columns, "firstname", 100);
        addLogicalStringColumn(columns, "lastname", 100);
        addLogicalStringColumn(columns, "gender", 10);
        addLogicalDateColumn(columns, "birthdate");
        addLogicalStringColumn(columns, "sin", 30);
        addLogicalStringColumn(columns, "type", 10);
        addLogicalStringColumn(columns, "companyname", 300);
        addLogicalStringColumn(columns, "bussnumber", 50);
        addLogicalStringColumn(columns, "legalform", 10);
        addLogicalDateColumn(columns, "established");
        addLogicalDateColumn(columns, "lastcontact");
        addLogicalStringColumn(columns, "addressset", 1000);
        addLogicalStringColumn(columns, "contactset", 1000);
        addMetadataColumns(columns);

        // Only id is listed as indexed; singletonList gives an unmodifiable list.
        return new NmePerfTestRecordType("standard", columns, Collections.singletonList("id"));
    }

    /**
     * Adds five columns per logical string. Example: firstname with size 100 gives src 200, std
     * 100, cio 200, exp 500, and an integer sco with no size.
     */
    private static void  addLogicalStringColumn(List<NmePerfTestColumn> columns, String name, int size) {
        columns.add(new NmePerfTestColumn("src_" + name, EntityColumnType.STRING, size * 2));
        columns.add(new NmePerfTestColumn("std_" + name, EntityColumnType.STRING, size));
        columns.add(new NmePerfTestColumn("cio_" + name, EntityColumnType.STRING, size * 2));
        columns.add(new NmePerfTestColumn("exp_" + name, EntityColumnType.STRING, 500));
        columns.add(new NmePerfTestColumn("sco_" + name, EntityColumnType.INTEGER));
    }

    /**
     * Like the string group, but std is a DAY, and src and cio are fixed at 100.
     */
    private static void  addLogicalDateColumn(List<NmePerfTestColumn> columns, String name) {
        columns.add(new NmePerfTestColumn("src_" + name, EntityColumnType.STRING, 100));
        columns.add(new NmePerfTestColumn("std_" + name, EntityColumnType.DAY));
        columns.add(new NmePerfTestColumn("cio_" + name, EntityColumnType.STRING, 100));
        columns.add(new NmePerfTestColumn("exp_" + name, EntityColumnType.STRING, 500));
        columns.add(new NmePerfTestColumn("sco_" + name, EntityColumnType.INTEGER));
    }

    /**
     * Adds two boolean flags, then a LONG_INT and a DATETIME column for each of the six prefixes,
     * 14 columns in total.
     */
    private static void addMetadataColumns(List<NmePerfTestColumn> columns) {
        columns.add(new NmePerfTestColumn("eng_active", EntityColumnType.BOOLEAN));
        columns.add(new NmePerfTestColumn("eng_existing", EntityColumnType.BOOLEAN));
        final String[] mcs =  new String[] {"c", "m", "d", "a", "i", "sm"};

        for (String mc : mcs) {
            columns.add(new NmePerfTestColumn("eng_" + mc + "tid", EntityColumnType.LONG_INT));
            columns.add(new NmePerfTestColumn("eng_" + mc + "tdt", EntityColumnType.DATETIME));
        }

    }

    public List<NmePerfTestColumn> getColumns() {
        return columns;
    }

    public List<String> getIndexedColumns() {
        return indexedColumns;
    }

    public ISerializer<NmePerfTestRecord> getSerializer() {
        return serializer;
    }

    public static class NmePerfTestColumn {
        private final String name;
        private final EntityColumnType type;
        private final int size;

        /**
         * Columns built without a size get -1; the generator reads the size only for STRING
         * columns.
         */
        public NmePerfTestColumn(String name, EntityColumnType type) {
            this.name = name;
            this.type = type;
            this.size = -1;
        }

        public NmePerfTestColumn(String name, EntityColumnType type, int size) {
            this.name = name;
            this.type = type;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public EntityColumnType getType() {
            return type;
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * Adapts ArraySerializer to records: serialize writes only the value array, and deserialize
     * wraps the array it reads in a new record.
     */
    private static class NmePerfTestSerializer implements ISerializer<NmePerfTestRecord> {
        private final ArraySerializer arraySerializer;
        public NmePerfTestSerializer(Collection<EntityColumnType> types){
            arraySerializer = new ArraySerializer(types);
        }
        @Override
        public void serialize(NmePerfTestRecord object, OutputStream output) throws IOException {
            arraySerializer.serialize(object.getData(), output);
        }

        @Override
        public NmePerfTestRecord deserialize(InputStream input) throws IOException {
            Object[] data = arraySerializer.deserialize(input);
            return new NmePerfTestRecord(data);
        }
    }

}
