/*
 * Selects columns of instance and master entities, either by requested names checked against the
 * source columns or by column origin. Each method returns a new list in the entity's own column
 * order.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.NmeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NmeModelUtil {
    /**
     * Only instance entities have source columns; any other entity throws NmeException. The cast
     * through a raw Collection leaves the element type T unchecked.
     */
    public static <T extends INmeColumnBase> Collection<T> getSourceColumns(INmeEntityBase entity) throws NmeException {
        if (entity instanceof INmeInstanceEntity) {
            return (Collection<T>) (Collection) ((INmeInstanceEntity) entity).getSourceColumns();
        } else {
            throw new NmeException("Unknow record entity :" + entity.getName());
        }
    }
    /**
     * A null array returns every source column, while an empty array throws. Each requested name
     * must resolve to a column that is also a source column. All failing names are gathered into
     * one exception, so "a" and "b" both unknown gives "Invalid column(s): a, b". Valid columns
     * keep the requested order, and duplicates are kept.
     */
    public static <T extends INmeColumnBase> Collection<T> getValidSourceColumns(INmeEntityBase entity, String[] columns) throws NmeException {
        if((columns!=null) && (columns.length<1)){
            throw new NmeException("No columns specified.");
        }

        Collection<T> allSourceColumns = getSourceColumns(entity);
        if (columns != null) {
            Collection<String> invalidColumnNames = new ArrayList<>();
            Collection<T> validColumns = new ArrayList<>();
            for (String colName : columns) {
                T col = (T) entity.getColumnByName(colName);
                if (col != null && allSourceColumns.contains(col)) {
                    validColumns.add(col);
                } else {
                    invalidColumnNames.add(colName);
                }
            }
            if (!invalidColumnNames.isEmpty()) {
                throw new NmeException("Invalid column(s): " + String.join(", ", invalidColumnNames));
            }
            return validColumns;
        } else {
            return allSourceColumns;
        }            	
    }
    
    /**
     * Leaves out history-collector columns even when their origin matches.
     */
    public static List<INmeInstanceColumn> locateOutputColumns(INmeInstanceEntity entity, InstanceColumnOrigin origin) {
        List<INmeInstanceColumn> ret = new ArrayList();
        for (INmeInstanceColumn col : entity.getColumns()) {
            if (col.getOrigin() == origin && !col.isHistoryCollector()) {
                ret.add(col);
            }
        }
        return ret;
    }
    
    /**
     * Master columns have no history-collector filter; every column with the origin is returned.
     */
    public static List<INmeMasterColumn> locateOutputColumns(INmeMasterEntity entity, MasterColumnOrigin origin) {
        List<INmeMasterColumn> ret = new ArrayList();
        for (INmeMasterColumn col : entity.getColumns()) {
            if (col.getOrigin() == origin) {
                ret.add(col);
            }
        }
        return ret;
    }
    
    /**
     * Keeps columns whose origin is any member of the set; an empty set returns an empty list.
     */
    public static List<INmeInstanceColumn> locateInputColumns(INmeInstanceEntity entity, Set<InstanceColumnOrigin> origins) {
        List<INmeInstanceColumn> ret = new ArrayList();
        for (INmeInstanceColumn col : entity.getColumns()) {
            if (origins.contains(col.getOrigin())) {
                ret.add(col);
            }
        }
        return ret;
    }

}
