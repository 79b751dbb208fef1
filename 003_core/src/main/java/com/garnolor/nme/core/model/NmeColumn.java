/*
 * Holds an immutable column description made of a name, a type and a size, and serves both the
 * persistence and model column interfaces.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.util.NmeConfigUtil;

public class NmeColumn implements INmePersistentColumn, INmeColumnBase {

    private final String name;
    private final EntityColumnType type;
    private final int size;

    public NmeColumn(String name, EntityColumnType type) {
        // A size of -1 marks the size as not given.
        this(name, type, -1);
    }
    
    public NmeColumn(String name, EntityColumnType type, int size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }
    
    /**
     * Only this constructor checks for a missing name or type, and it reports the failure against
     * the given configuration context; the other two accept nulls.
     */
    public NmeColumn(String name, EntityColumnType type, int size, INmeConfigContext ctx) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(name, "name is missing on an column", ctx);
        NmeConfigUtil.assertNotNull(type, "type is missing on an column", ctx);
        this.name = name;
        this.type = type;
        this.size = size;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityColumnType getType() {
        return type;
    }

    @Override
    public int getSize() {
        return size;
    }
    
    @Override
    public String toString() {
        // Renders as name:type(size), with -1 shown when no size was given.
        return name + ":" + type + "(" + size + ")";
    }
    
}
