// Stand-in for the host's ReaderBase: the configuration of a step reading records from somewhere into its
// "out" endpoint, whose format the subclass computes from its columns. The module names are kept as given.
package com.garnolor.dqc.tasks.common.config;

import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.EndPoint;
import com.garnolor.dqc.model.messages.Severity;
import com.garnolor.dqc.model.validation.IValidatedConfigElement;
import com.garnolor.dqc.model.validation.IValidationContext;
import com.garnolor.dqc.model.validation.PathContext;
import com.garnolor.dqc.tasks.common.column.ColumnDef;
import com.garnolor.dqc.tasks.common.column.ShadowColumnDef;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;

import java.util.HashSet;
import java.util.Set;

public abstract class ReaderBase extends ComplexStepConfigBase implements IValidatedConfigElement {

    protected final EndPoint out = new EndPoint(this, "out", false, false, 1);
    protected ShadowColumnDef[] shadowColumns = new ShadowColumnDef[0];

    protected ReaderBase(String moduleNames) {
        super(moduleNames);
    }

    @Override
    public EndPoint[] getEndpoints() {
        return new EndPoint[] {out};
    }

    public ShadowColumnDef[] getShadowColumns() {
        return shadowColumns;
    }

    public void setShadowColumns(ShadowColumnDef[] shadowColumns) {
        this.shadowColumns = shadowColumns == null ? new ShadowColumnDef[0] : shadowColumns;
    }

    /** The columns read. */
    protected abstract ColumnDef[] getInputColumns();

    /** Sets the format of the out endpoint. */
    protected abstract void recalculateFormat();

    @Override
    public void onPropertiesChanged() {
        super.onPropertiesChanged();
        recalculateFormat();
    }

    protected void addColumnToFormat(ColumnDef column, StandardRecordFormat format) {
        format.addColumn(new ColumnInfo(RuntimeDataType.valueOf(column.getType().toEnum()), column.getName(), AccessMode.RW));
    }

    /** Every column needs a name, once. */
    @Override
    public void validate(IValidationContext ctx, PathContext path) {
        Set<String> names = new HashSet<>();
        ColumnDef[] columns = getInputColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName() == null) {
                ctx.addMessage(Severity.ERROR, "reader.column.name.missing", new Object[0], path.addProperty("columns").addIndex(i));
            } else if (!names.add(columns[i].getName())) {
                ctx.addMessage(Severity.ERROR, "reader.column.duplicate", new Object[] {columns[i].getName()}, path.addProperty("columns").addIndex(i));
            }
        }
    }
}
