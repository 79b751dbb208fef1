/*
 * Describes one column of a master entity, adding an optional origin and an overridable flag to
 * the shared column type. Columns made in code may have no origin, which then stays null; columns
 * built from a master column bean take the bean's origin as given, with no check.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.NmeColumn;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.engine.model.PersistentMasterEntity;

public class NmeMasterColumn extends NmeColumn implements INmeMasterColumn, INmePersistentColumn {
    private final MasterColumnOrigin origin;

    private final boolean overridable;

    public NmeMasterColumn(String name, EntityColumnType type, int size, boolean overridable) {
        super(name, type, size);

        // No origin is set here, so toString ends in '@null'.
        this.origin = null;
        this.overridable = overridable;
    }

    public NmeMasterColumn(String name, EntityColumnType type, int size, MasterColumnOrigin origin, boolean overridable) {
        super(name, type, size);

        this.origin = origin;
        this.overridable = overridable;
    }

    public NmeMasterColumn(PersistentMasterEntity.MasterColumnBean col, INmeConfigContext ctx, boolean overridable) throws NmeConfigException {
        // Size and type checks, if any, happen in the shared column constructor that receives ctx.
        super(col.getName(), col.getType(), col.getSize(), ctx);

        this.origin = col.getOrigin();
        this.overridable = overridable;
    }

    @Override
    public MasterColumnOrigin getOrigin() {
        return origin;
    }

    @Override
    public boolean isOverridable() {
        return overridable;
    }

    @Override
    public String toString() {
        return super.toString() + "@" + origin;
    }
}
