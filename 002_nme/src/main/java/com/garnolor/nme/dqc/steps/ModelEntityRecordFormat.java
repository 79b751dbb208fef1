/*
 * Presents a model entity's columns as a read-only record format, which MdcStepBase passes to
 * DotSourceProvider to build an expression compiler over the entity. Column lists and lookups are
 * rebuilt from the entity on every call, each column mapped to its DQC type with read-write
 * access. Creating records, unions and converters throws UnsupportedOperationException; validate
 * and serializer return null, and compatibility and equality checks return true for any format.
 */
package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.model.elements.IModelElement;
import com.garnolor.dqc.model.elements.data.AbstractRecordFormat;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.messages.ModelMessages;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelColumn;
import com.garnolor.nme.dqc.steps.NmeModelConfigProvider.ModelEntity;

import java.util.ArrayList;
import java.util.List;

class ModelEntityRecordFormat extends AbstractRecordFormat {
    private final ModelEntity modelEntity;

    public ModelEntityRecordFormat(ModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    @Override
    public IRecord createNewRecord() {
        throw new UnsupportedOperationException("Operation is not supported");
    }

    @Override
    public IRecord createNewRecord(IRecord rec) {
        throw new UnsupportedOperationException("Operation is not supported");
    }

    /**
     * Builds a new array in entity column order on each call.
     */
    @Override
    public ColumnInfo[] getColumns() {
        List<ColumnInfo> columnInfo = new ArrayList<>();
        for (ModelColumn column : modelEntity.getColumns()) {
            columnInfo.add(new ColumnInfo(column.getType().toDqcColumnType(), column.getName(), AccessMode.RW));
        }
        return columnInfo.toArray(new ColumnInfo[0]);
    }

    /**
     * Precondition: name must match an entity column, since the lookup result is dereferenced
     * without a check.
     */
    @Override
    public ColumnInfo getColumnByName(String name) {
        ModelColumn col = modelEntity.getColumnByName(name);
        return new ColumnInfo(col.getType().toDqcColumnType(), col.getName(), AccessMode.RW);
    }

    @Override
    public ModelMessages validate(IModelElement referenceModelElement) {
        return null;
    }

    @Override
    public ISerializer<IRecord> serializer() {
        return null;
    }

    @Override
    public boolean isCompatibleWith(IRecordFormat that) {
        return true;
    }

    @Override
    public IRecordFormat createUnionFormat(IRecordFormat[] otherFmts) {
        throw new UnsupportedOperationException("Operation is not supported");
    }

    @Override
    public IOneWayRecordConverter createConverter(IRecordFormat fmtTo) {
        throw new UnsupportedOperationException("Operation is not supported");
    }

    @Override
    public boolean equalsFmt(IRecordFormat fmt) {
        return true;
    }
}
