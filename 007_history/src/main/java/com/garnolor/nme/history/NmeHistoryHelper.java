/*
 * Builds a search that keeps only history records whose validity interval overlaps a requested
 * time window. The window comes from two optional string parameters, and each bound that is
 * present adds one condition. A missing bound leaves that side of the window open, and a map with
 * neither key yields a search with no conditions.
 */
package com.garnolor.nme.history;

import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.history.services.ServiceUtil;

import java.util.Date;
import java.util.Map;

public class NmeHistoryHelper {
    public static final String PARAM_TIME_QUERY_FROM = "timeQueryFrom";
    public static final String PARAM_TIME_QUERY_TO = "timeQueryTo";

    public static NmeSearchParameters createTimeQuerySearch(Map<String, String> parameters) {
        NmeSearchParameters timeQuery = new NmeSearchParameters();
        String paramFrom = parameters.get(PARAM_TIME_QUERY_FROM);
        if (paramFrom != null) {
            Date fromDate = ServiceUtil.parseSoapOrUsDate(paramFrom);
            // A record overlaps the window only if it is still valid at or after the window start,
            // so the start is compared with the record's end of validity. For example, a record
            // valid from 5 to 10 is kept for a window from 8 to 20, because 10 >= 8 and 5 <= 20.
            timeQuery.addParameter("eng_valid_to", new NmeRelationalCondition(NmeRelationalOperator.GE, fromDate));
        }
        
        String paramTo = parameters.get(PARAM_TIME_QUERY_TO);
        if (paramTo != null) {
            Date toDate = ServiceUtil.parseSoapOrUsDate(paramTo);
            // The window end is compared with the record's start of validity, mirroring the start
            // bound.
            timeQuery.addParameter("eng_valid_from", new NmeRelationalCondition(NmeRelationalOperator.LE, toDate));
        }
        return timeQuery;
    }
}
