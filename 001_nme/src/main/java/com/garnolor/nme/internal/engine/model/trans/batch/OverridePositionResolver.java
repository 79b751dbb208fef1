/*
 * Gives each override column a position and, by column name, returns its override and original
 * column names. Index i in positionMap and in overrideColumns point to the same override. This
 * lets makeMap turn two parallel arrays into one map from name to value.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.model.NmeOverrideColumn;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OverridePositionResolver 
{
    private final NmeOverrideColumn[] overrideColumns;
    private final Map<String, Integer> positionMap = new HashMap<>();
    
    public OverridePositionResolver(Collection<NmeOverrideColumn> overrides)
    {
        // Positions follow the collection's iteration order, the same order toArray uses below, so
        // map indexes and array indexes match. A second override for the same column throws
        // IllegalStateException.
        int index = 0;
        for (NmeOverrideColumn override : overrides)
        {
            Integer old = positionMap.put(override.columnName, index++);
            if (old != null)
                throw new IllegalStateException("Duplicate override for column " + override.columnName);                
        }
        overrideColumns = overrides.toArray(new NmeOverrideColumn[overrides.size()]);
    }
    
    public int getValue(String key)
    {
        // Returns -1 for a column with no override instead of throwing as
        // PositionResolver.getValue does, so callers can use it as a test.
        Integer index = positionMap.get(key);
        return index != null ? index : -1;
    }
    
    public int getSize()
    {
        return overrideColumns.length;
    }
    
    public Collection<String> getAllKeys()
    {
        return positionMap.keySet();
    }
    
    public String getOverrideColumn(String key)
    {
        Integer index = positionMap.get(key);
        // Unlike getValue, an unknown key throws ArrayIndexOutOfBoundsException here.
        if (index == null)
            throw new ArrayIndexOutOfBoundsException("Override for '" + key + "' not found.");
        return overrideColumns[index].overName;
    }
    
    public String getOriginalColumn(String key)
    {
        Integer index = positionMap.get(key);
        if (index == null)
            throw new ArrayIndexOutOfBoundsException("Override for '" + key + "' not found.");
        return overrideColumns[index].origName;
    }

    /**
     * Makes map of override columns based on original data
     * @param overrideOrigData original values, by override position
     * @param overrideActiveData override flags, by override position
     * @return map of original and override column names to their values
     */
    public Map<String, Object> makeMap(Object[] overrideOrigData, boolean[] overrideActiveData)
    {
        // Both arrays are read by position, so overrideOrigData must not be longer than getSize()
        // and overrideActiveData must be at least as long as overrideOrigData. Example: origName
        // a, overName b and values 5 and true give {a=5, b=true}.
        Map<String, Object> ret = new HashMap<>(overrideOrigData.length*2);
        for (int i=0; i<overrideOrigData.length; i++)
        {
            ret.put(overrideColumns[i].origName, overrideOrigData[i]);
            ret.put(overrideColumns[i].overName, overrideActiveData[i]);
        }
        return ret;
    }
}
