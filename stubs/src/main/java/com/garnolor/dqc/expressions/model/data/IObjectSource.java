// Stand-in for the host's IObjectSource: one named input of an expression (the name prefixes its columns, e.g. "new.name").
package com.garnolor.dqc.expressions.model.data;

/**
 * A source of records for expressions: its name and the format of its records.
 */
public interface IObjectSource {

    /**
     * Name by which expressions address the columns of this source ({@code name.column}); null for
     * the source whose columns are addressed by their bare names.
     */
    String getSourceIdentificationName();

    IObjectFormat getRecordFormat();

    boolean isInput();
}
