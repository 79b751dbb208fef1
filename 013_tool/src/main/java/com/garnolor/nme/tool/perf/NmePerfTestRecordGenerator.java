/*
 * Produces random records for a given record type. The constructor copies each column's type and
 * size into parallel arrays once, and generateRecord walks them to fill one value per column.
 */
package com.garnolor.nme.tool.perf;

import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.tool.random.NmeFastRandom;

import java.util.List;

public class NmePerfTestRecordGenerator {
    private final List<NmePerfTestRecordType.NmePerfTestColumn> columns;
    private final EntityColumnType[] typeList;
    private final int[]               sizeList;
    /**
     * Generates strings, dates, ints, longs and booleans for the columns below.
     */
    private final NmeFastRandom random = new NmeFastRandom();

    public NmePerfTestRecordGenerator(NmePerfTestRecordType type) {
        this.columns = type.getColumns();
        this.typeList = new EntityColumnType[this.columns.size()];
        this.sizeList = new int[this.columns.size()];
        for (int i = 0; i < this.columns.size(); i++) {
            this.typeList[i] = this.columns.get(i).getType();
            this.sizeList[i] = this.columns.get(i).getSize();
        }
    }

    public NmePerfTestRecord generateRecord() {
        Object[] data = new Object[typeList.length];
        for (int i = 0; i < typeList.length; i++) {
            if (typeList[i] == EntityColumnType.STRING) {
                // String length is the column size scaled by a random float and rounded; for
                // example, size 200 and 0.5 gives 100 characters.
                data[i] = random.nextString(Math.round(sizeList[i] * random.nextFloat()));
            }
            else if (typeList[i] == EntityColumnType.DATETIME || typeList[i] == EntityColumnType.DAY) {
                data[i] = random.nextDate();
            }
            else if (typeList[i] == EntityColumnType.INTEGER) {
                data[i] = random.nextInt();
            }
            else if (typeList[i] == EntityColumnType.LONG_INT) {
                data[i] = random.nextLong();
            }
            else if (typeList[i] == EntityColumnType.BOOLEAN) {
                data[i] = random.nextBoolean();
            }
            else {
                // Types without a branch throw on every generated record, so a layout with such a
                // column fails on its first record.
                throw new UnsupportedOperationException("Cannot generate for type " + typeList[i].name());
            }
        }

        return new NmePerfTestRecord(data);
    }
}
