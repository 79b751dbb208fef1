/*
 * Holds the entity name and optional column list shared by the delta-processing descriptors. It
 * resolves that list against an instance entity for the subclasses' createProcessor methods.
 */
package com.garnolor.nme.engine.batch.load;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.NmeModelUtil;

import java.util.Collection;

/**
 * Base implementation for {@link IDeltaProcessingDescriptor} definitions.
 */
public abstract class AbstractEntity implements IDeltaProcessingDescriptor {
    private String name;
    private String[] columns;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    protected Collection<INmeInstanceColumn> getColumns(final INmeInstanceEntity entity, final INmeConfigContext ctx) throws NmeConfigException {
        try {
            // Any NmeException from validating the configured column names against the entity is
            // rethrown as NmeConfigException bound to ctx. Callers therefore only see
            // configuration errors.
            return NmeModelUtil.getValidSourceColumns(entity, columns);
        } catch (NmeException ex) {
            throw new NmeConfigException(ctx, ex);
        }
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

}
