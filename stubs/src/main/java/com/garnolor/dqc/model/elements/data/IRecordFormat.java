// Stand-in for the host's IRecordFormat: the columns of the records on one plan endpoint, with bindings,
// record creation, conversion to another format and a binary serializer of its records. It is the expression
// stand-in's IObjectFormat, so expressions compile over its columns.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.expressions.model.data.IObjectFormat;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.messages.ModelMessages;

/**
 * Format of plan records.
 */
public interface IRecordFormat extends IObjectFormat {

    IRecord createNewRecord();

    /** A new record of this format holding the values of the same-named columns of the given one. */
    IRecord createNewRecord(IRecord rec);

    @Override
    ColumnInfo[] getColumns();

    /** The column of that name, or null. */
    @Override
    ColumnInfo getColumnByName(String name);

    /** The index of the named column, or -1. */
    int getColumnPosition(String name);

    /** A binding to the named column; a name not in the format gives an IllegalArgumentException. */
    Binding createBinding(String name, AccessMode mode);

    ModelMessages validate(IModelElement referenceModelElement);

    ISerializer<IRecord> serializer();

    boolean isCompatibleWith(IRecordFormat that);

    IRecordFormat createUnionFormat(IRecordFormat[] otherFmts);

    IOneWayRecordConverter createConverter(IRecordFormat fmtTo);

    boolean equalsFmt(IRecordFormat fmt);

    /**
     * Converts records of one format to another: same-named columns are copied, the rest stay null.
     */
    interface IOneWayRecordConverter {
        IRecord convert(IRecord rec);
    }
}
