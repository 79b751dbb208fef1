// Stand-in for the host's StandardRecordFormat: a list of typed columns; records are arrays of values
// (LONG BigInteger, INTEGER Integer, FLOAT BigDecimal, BOOLEAN Boolean, STRING String, DATETIME and DAY
// java.util.Date). Its serializer writes a record as one null flag and the typed value per column.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.messages.ModelMessages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Record format built column by column, then locked.
 */
public class StandardRecordFormat extends AbstractRecordFormat implements IUpdateableRowFormat {

    private final List<ColumnInfo> columns = new ArrayList<>();
    private boolean locked;

    public StandardRecordFormat() {
    }

    public StandardRecordFormat(ColumnInfo... columns) {
        for (ColumnInfo ci : columns) {
            this.columns.add(ci);
        }
    }

    @Override
    public void addColumn(int index, ColumnInfo column) {
        if (locked) {
            throw new IllegalStateException("Record format is locked");
        }
        columns.add(index, column);
    }

    /** Appends the column at the end. */
    public void addColumn(ColumnInfo column) {
        addColumn(columns.size(), column);
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public IUpdateableRowFormat createCopy(boolean copyColumns) {
        StandardRecordFormat copy = new StandardRecordFormat();
        if (copyColumns) {
            copy.columns.addAll(columns);
        }
        return copy;
    }

    @Override
    public void lock() {
        locked = true;
    }

    @Override
    public IRecord createNewRecord() {
        return new Record(this);
    }

    @Override
    public IRecord createNewRecord(IRecord rec) {
        return createConverter(rec.getRecordFormat() == null ? this : rec.getRecordFormat()).convert(rec);
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns.toArray(new ColumnInfo[0]);
    }

    @Override
    public ColumnInfo getColumnByName(String name) {
        for (ColumnInfo ci : columns) {
            if (ci.getName().equals(name)) {
                return ci;
            }
        }
        return null;
    }

    @Override
    public ModelMessages validate(IModelElement referenceModelElement) {
        ModelMessages mm = new ModelMessages();
        List<String> names = new ArrayList<>();
        for (ColumnInfo ci : columns) {
            if (names.contains(ci.getName())) {
                mm.addMessage(com.garnolor.dqc.model.messages.Severity.ERROR, "format.column.duplicate",
                        new Object[] {ci.getName()}, referenceModelElement == null ? null : referenceModelElement.getId());
            }
            names.add(ci.getName());
        }
        return mm;
    }

    /**
     * Every column of the given format is here too, with the same type.
     */
    @Override
    public boolean isCompatibleWith(IRecordFormat that) {
        for (ColumnInfo ci : that.getColumns()) {
            ColumnInfo mine = getColumnByName(ci.getName());
            if (mine == null || mine.getType() != ci.getType()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public IRecordFormat createUnionFormat(IRecordFormat[] otherFmts) {
        StandardRecordFormat union = (StandardRecordFormat) createCopy(true);
        for (IRecordFormat fmt : otherFmts) {
            for (ColumnInfo ci : fmt.getColumns()) {
                if (union.getColumnByName(ci.getName()) == null) {
                    union.addColumn(ci);
                }
            }
        }
        union.lock();
        return union;
    }

    /**
     * Converts records of this format to the target format, by column name.
     */
    @Override
    public IOneWayRecordConverter createConverter(final IRecordFormat fmtTo) {
        ColumnInfo[] to = fmtTo.getColumns();
        final int[] map = new int[to.length];
        for (int i = 0; i < to.length; i++) {
            map[i] = getColumnPosition(to[i].getName());
        }
        return rec -> {
            IRecord out = fmtTo.createNewRecord();
            out.setRecordId(rec.getRecordId());
            for (int i = 0; i < map.length; i++) {
                if (map[i] >= 0) {
                    out.internalSet(i, rec.internalGet(map[i]));
                }
            }
            return out;
        };
    }

    @Override
    public boolean equalsFmt(IRecordFormat fmt) {
        ColumnInfo[] other = fmt.getColumns();
        if (other.length != columns.size()) {
            return false;
        }
        for (int i = 0; i < other.length; i++) {
            if (!other[i].getName().equals(columns.get(i).getName()) || other[i].getType() != columns.get(i).getType()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ISerializer<IRecord> serializer() {
        return new ISerializer<IRecord>() {
            @Override
            public void serialize(IRecord rec, OutputStream output) throws IOException {
                DataOutputStream out = new DataOutputStream(output);
                out.writeLong(rec.getRecordId());
                for (int i = 0; i < columns.size(); i++) {
                    writeValue(out, columns.get(i).getType().getDataType(), rec.internalGet(i));
                }
                out.flush();
            }

            @Override
            public IRecord deserialize(InputStream input) throws IOException {
                DataInputStream in = new DataInputStream(input);
                IRecord rec = createNewRecord();
                rec.setRecordId(in.readLong());
                for (int i = 0; i < columns.size(); i++) {
                    rec.internalSet(i, readValue(in, columns.get(i).getType().getDataType()));
                }
                return rec;
            }
        };
    }

    private static void writeValue(DataOutputStream out, DataTypeEnum type, Object value) throws IOException {
        out.writeBoolean(value != null);
        if (value == null) {
            return;
        }
        switch (type) {
            case LONG:
                byte[] b = ((BigInteger) value).toByteArray();
                out.writeInt(b.length);
                out.write(b);
                break;
            case INTEGER:
                out.writeInt(((Number) value).intValue());
                break;
            case FLOAT:
                out.writeUTF(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
                break;
            case BOOLEAN:
                out.writeBoolean((Boolean) value);
                break;
            case DATETIME:
            case DAY:
                out.writeLong(((Date) value).getTime());
                break;
            default:
                byte[] s = value.toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(s.length);
                out.write(s);
        }
    }

    private static Object readValue(DataInputStream in, DataTypeEnum type) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        switch (type) {
            case LONG:
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new BigInteger(b);
            case INTEGER:
                return in.readInt();
            case FLOAT:
                return new BigDecimal(in.readUTF());
            case BOOLEAN:
                return in.readBoolean();
            case DATETIME:
            case DAY:
                return new Date(in.readLong());
            default:
                byte[] s = new byte[in.readInt()];
                in.readFully(s);
                return new String(s, StandardCharsets.UTF_8);
        }
    }
}
