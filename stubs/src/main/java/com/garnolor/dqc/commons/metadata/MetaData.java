// Stand-in for the host's text-file metadata: how a delimited file is laid out (encoding,
// separators, qualifier, header lines) and its columns.
package com.garnolor.dqc.commons.metadata;

public class MetaData {

    private int numberOfLinesInHeader;
    private int lineWithColumnNames;
    private String encoding;
    private String recordSeparator;
    private String fieldSeparator;
    private String stringQualifier;
    private String stringQualifierEscapeSequence;
    private TextColumnMetaData[] columns = new TextColumnMetaData[0];

    public int getNumberOfLinesInHeader() {
        return numberOfLinesInHeader;
    }

    public void setNumberOfLinesInHeader(int numberOfLinesInHeader) {
        this.numberOfLinesInHeader = numberOfLinesInHeader;
    }

    public int getLineWithColumnNames() {
        return lineWithColumnNames;
    }

    public void setLineWithColumnNames(int lineWithColumnNames) {
        this.lineWithColumnNames = lineWithColumnNames;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getRecordSeparator() {
        return recordSeparator;
    }

    public void setRecordSeparator(String recordSeparator) {
        this.recordSeparator = recordSeparator;
    }

    public String getFieldSeparator() {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator) {
        this.fieldSeparator = fieldSeparator;
    }

    public String getStringQualifier() {
        return stringQualifier;
    }

    public void setStringQualifier(String stringQualifier) {
        this.stringQualifier = stringQualifier;
    }

    public String getStringQualifierEscapeSequence() {
        return stringQualifierEscapeSequence;
    }

    public void setStringQualifierEscapeSequence(String stringQualifierEscapeSequence) {
        this.stringQualifierEscapeSequence = stringQualifierEscapeSequence;
    }

    public TextColumnMetaData[] getColumns() {
        return columns;
    }

    public void setColumns(TextColumnMetaData[] columns) {
        this.columns = columns;
    }
}
