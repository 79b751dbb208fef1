/*
 * Unchecked exception that carries an entity type name and its own copy of the column names it
 * reports; a null varargs array fails in the constructor.
 */
package com.garnolor.nme.rest.service;

import java.util.Arrays;

public class ColumnDoesNotExistsException extends RuntimeException {

    private final String typeName;
    private final String[] cols;

    public ColumnDoesNotExistsException(String typeName, String... cols) {
        this.typeName = typeName;
        this.cols = Arrays.copyOf(cols, cols.length);
    }

    public String getTypeName() {
        return typeName;
    }

    public String[] getColumns() {
        return cols;
    }
}
