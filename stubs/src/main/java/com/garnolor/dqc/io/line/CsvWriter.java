// Stand-in for the host's CSV writer: writes a header line of column names and rows, with the
// given line and field separators; string values go between qualifiers, with the qualifier and
// the escape inside them preceded by the escape. A null value is written as nothing.
package com.garnolor.dqc.io.line;

import java.io.IOException;
import java.io.Writer;

public class CsvWriter {

    private final boolean qualifyStrings;
    private final String lineSeparator;
    private final String fieldSeparator;
    private final String stringQualifier;
    private final String qualifierEscape;

    /**
     * @param qualifyStrings true: every string value (and the header's names) between
     *                       qualifiers; false: only those holding a separator or qualifier
     */
    public CsvWriter(boolean qualifyStrings, String lineSeparator, String fieldSeparator, String stringQualifier, String qualifierEscape) {
        this.qualifyStrings = qualifyStrings;
        this.lineSeparator = lineSeparator;
        this.fieldSeparator = fieldSeparator;
        this.stringQualifier = stringQualifier;
        this.qualifierEscape = qualifierEscape;
    }

    public void writeHeader(Writer writer, String[] columnNames) throws IOException {
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                writer.write(fieldSeparator);
            }
            writeValue(writer, columnNames[i], true);
        }
        writer.write(lineSeparator);
    }

    public void writeLine(Writer writer, IDataRowProvider row, int columnCount) throws IOException {
        for (int i = 0; i < columnCount; i++) {
            if (i > 0) {
                writer.write(fieldSeparator);
            }
            writeValue(writer, row.getColumnValue(i), row.isColumnString(i));
        }
        writer.write(lineSeparator);
    }

    private void writeValue(Writer writer, String value, boolean isString) throws IOException {
        if (value == null) {
            return;
        }
        boolean special = value.contains(fieldSeparator) || value.contains(stringQualifier) || value.contains(lineSeparator);
        if ((isString && qualifyStrings) || special) {
            writer.write(stringQualifier);
            writer.write(value.replace(qualifierEscape, qualifierEscape + qualifierEscape)
                    .replace(stringQualifier, qualifierEscape + stringQualifier));
            writer.write(stringQualifier);
        } else {
            writer.write(value);
        }
    }
}
