/*
 * Describes one column of an instance entity, adding an origin, an overridable flag, a
 * history-collector flag and an old-value column name to the shared column type. Columns built in
 * code never collect history and have no old-value column. Columns built from a configuration bean
 * take both settings from the bean and are checked as they are built, so bad configuration fails
 * with an NmeConfigException reported through the config context.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.NmeColumn;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.beans.InstanceEntityBean;

public class NmeInstanceColumn extends NmeColumn implements INmeInstanceColumn, INmePersistentColumn {
    private final InstanceColumnOrigin origin;

    private final boolean historyCollector;

    private final String oldValueColumn;

    private final boolean overridable;

    public NmeInstanceColumn(String name, EntityColumnType type, int size, InstanceColumnOrigin origin,
                             boolean overridable) {
        super(name, type, size);
        this.overridable = overridable;
        this.origin = origin;
        this.historyCollector = false;
        this.oldValueColumn = null;
    }

    public NmeInstanceColumn(String name, EntityColumnType type, InstanceColumnOrigin origin, boolean overridable) {
        // Passes -1 as the size, so callers without a size need not supply one.
        this(name, type, -1, origin, overridable);
    }

    public NmeInstanceColumn(InstanceEntityBean.InstanceColumnBean colBean, INmeConfigContext ctx, boolean overridable) throws NmeConfigException {
        super(colBean.getName(), colBean.getType(), colBean.getSize(), ctx);

        this.overridable = overridable;
        // Origin is required for bean-built columns; the check runs before assignment, so a
        // missing origin stops construction here.
        NmeConfigUtil.assertNotNull(colBean.getOrigin(), "origin is missing on an instance entity", ctx);
        this.origin = colBean.getOrigin();

        // Only whether a historyCollector element is present matters; its content is not read
        // here.
        this.historyCollector = colBean.getHistoryCollector() != null;

        if (colBean.getOldValueProvider() != null) {
            NmeConfigUtil.assertNotNull(colBean.getOldValueProvider().getColumnName(), "columnName is missing on an oldValueProvider", ctx);
            // Reads this.origin, so the origin must be assigned before this check; origins that
            // InstanceColumnOrigin.isSystemOrigin accepts may not carry an old-value provider.
            NmeConfigUtil.assertTrue(!InstanceColumnOrigin.isSystemOrigin(this.origin), "oldValueProvider cannot be defined on SYSTEM/ID origin", ctx);
            this.oldValueColumn = colBean.getOldValueProvider().getColumnName();
        } else {
            this.oldValueColumn = null;
        }
    }

    @Override
    public InstanceColumnOrigin getOrigin() {
        return origin;
    }

    @Override
    public boolean isHistoryCollector() {
        return historyCollector;
    }

    @Override
    public String getOldValueColumn() {
        return oldValueColumn;
    }

    @Override
    public boolean isOverridable() {
        return overridable;
    }

    @Override
    public String toString() {
        // Appends '@' and the origin to the base text; a null origin prints as 'null'.
        return super.toString() + "@" + origin;
    }
}
