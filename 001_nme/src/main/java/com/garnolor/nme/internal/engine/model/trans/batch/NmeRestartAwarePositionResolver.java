/*
 * Groups three position lookups built from one column layout: data columns, restart columns and
 * override columns. Most methods forward to the data-column PositionResolver. getRestartValue uses
 * a second resolver built from the restart columns' names, and the override resolver is returned
 * whole.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.NmeOverrideColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NmeRestartAwarePositionResolver 
{
    private final PositionResolver columnResolver;
    private final PositionResolver restartResolver;
    private final OverridePositionResolver overrideResolver;
    
    public NmeRestartAwarePositionResolver(Collection<String> names, Collection<INmeColumnBase> restartColumns, 
        Collection<NmeOverrideColumn> overrideColumns)
    {
        columnResolver = new PositionResolver(names);
        // Restart columns are reduced to their names in iteration order, so restart positions
        // follow that order. A repeated name makes PositionResolver throw IllegalStateException.
        List<String> restartNames = new ArrayList<>();
        for (INmeColumnBase rc : restartColumns)
            restartNames.add(rc.getName());
        restartResolver = new PositionResolver(restartNames);
        overrideResolver = new OverridePositionResolver(overrideColumns);
    }
    
    public int getValue(String key)
    {
        return columnResolver.getValue(key);
    }
    
    public String[] getAllKeys()
    {
        return columnResolver.getAllKeys();
    }
    
    public int getSize()
    {
        return columnResolver.getSize();
    }

    public Map<String, Object> makeMap(Object[] data)
    {
        return columnResolver.makeMap(data);
    }
    
    public int getRestartValue(String key)
    {
        // Throws ArrayIndexOutOfBoundsException for a name that is not a restart column.
        return restartResolver.getValue(key);
    }
    
    public OverridePositionResolver getOverrideResolver()
    {
        return overrideResolver;
    }
}
