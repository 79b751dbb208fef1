// Stand-in for the host's description of one column of a text file: name, data type and, for
// dates, the date pattern.
package com.garnolor.dqc.commons.metadata;

public class TextColumnMetaData {

    private String name;
    private DataType dataType;
    private String dateFormat;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
