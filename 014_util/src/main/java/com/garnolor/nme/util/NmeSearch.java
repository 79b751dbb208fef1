/*
 * Builds search parameter objects for common lookups: by numeric id, by source id within an
 * origin, and flag maps by search scope. appendExisting adds an eng_existing = TRUE condition to a
 * given search, either beside its terms when it is already an AND or by nesting it under a new
 * AND. The methods are static and share no state.
 */
package com.garnolor.nme.util;

import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Common search methods for NME.
 */
public class NmeSearch {
    
    public static NmeSearchParameters byId(long id) {
        return new NmeSearchParameters("id", Long.valueOf(id));
    }
    
    public static NmeSearchParameters bySourceId(INmeOriginId origin, String sourceId) {
        NmeSearchParameters search = new NmeSearchParameters();
        search.addParameter("source_id", sourceId);
        search.addParameter("eng_origin", Long.valueOf(origin.getNumericId()));
        return search;
    }
    
    public static NmeSearchParameters appendExisting(NmeSearchParameters search) {
        if (search.getOperator() == NmeLogicalOperator.AND) {
            NmeSearchParameters ret = new NmeSearchParameters(search);
            ret.addParameter("eng_existing", Boolean.TRUE);
            return ret;
        } else {
            // For any non-AND operator the whole search becomes one nested term, so the existing
            // flag is required alongside the original condition instead of becoming one more
            // alternative.
            NmeSearchParameters ret = new NmeSearchParameters(NmeLogicalOperator.AND);
            ret.addParameter(search);
            ret.addParameter("eng_existing", Boolean.TRUE);
            return ret;            
        }
    }
    
    /**
     * Returns a plain map of column flags rather than a search object; ACTIVE sets the existing
     * flag as well as the active one.
     */
    public static Map<String, Object> bySearchScope(SearchScope searchScope) {
        Map<String, Object> search = new HashMap<String, Object>();
        switch (searchScope) {
        case ACTIVE:
            search.put("eng_active", Boolean.TRUE);
            search.put("eng_existing", Boolean.TRUE);
            break;
        case EXISTING:
            search.put("eng_existing", Boolean.TRUE);
            break;
        // Any other scope adds no flags and returns an empty map.
        default:
            break;
        }
        return search;
    }
}
