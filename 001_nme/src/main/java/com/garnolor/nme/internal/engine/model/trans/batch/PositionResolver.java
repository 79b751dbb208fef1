/*
 * Maps each name to its index in the given collection, so rows held as Object arrays can be read
 * by column name or turned into maps.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PositionResolver 
{
    private final Map<String, Integer> map = new HashMap<>();
    private final String[] allKeys;
    
    public PositionResolver(Collection<String> names) 
    {
        int idx = 0;
        for (String name : names)
        {
            // A repeated name throws IllegalStateException instead of letting the later index
            // replace the earlier one.
            Integer old = map.put(name, idx++);
            if (old != null)
                throw new IllegalStateException("Duplicate key '"+name+"'");                
        }
        allKeys = names.toArray(new String[names.size()]);
    }
    
    public int getValue(String key)
    {
        // Unknown keys throw instead of returning -1.
        Integer v = map.get(key);
        if (v == null)
            throw new ArrayIndexOutOfBoundsException("Key '"+key+"' not found.");
        return v;
    }
    
    public String[] getAllKeys()
    {
        return allKeys;
    }
    
    public int getSize()
    {
        return allKeys.length;
    }

    public Map<String, Object> makeMap(Object[] data)
    {
        Map<String, Object> ret = new HashMap<>();
        // Pairs data[i] with allKeys[i]. Data longer than the key list throws
        // ArrayIndexOutOfBoundsException; shorter data leaves the trailing keys out.
        for (int i=0; i<data.length; i++)
            ret.put(allKeys[i], data[i]);
        return ret;
    }
}
