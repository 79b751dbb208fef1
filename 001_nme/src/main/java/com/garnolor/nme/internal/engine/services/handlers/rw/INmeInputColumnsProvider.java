package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;

import java.util.List;

/**
 * Provides input columns for an entity.
 */
public interface INmeInputColumnsProvider {

    INmeInstanceColumn[] getInputColumns(INmeInstanceEntity type);
    
    /**
     * Source columns provider. Uses all source columns defined on instance entity.
     */
    public static class NmeSourceColumnsProvider implements  INmeInputColumnsProvider {

        @Override
        public INmeInstanceColumn[] getInputColumns(INmeInstanceEntity type) {
            List<INmeInstanceColumn> colList = type.getSourceColumns();
            return colList.toArray(new INmeInstanceColumn[colList.size()]);
        }
    }
}
