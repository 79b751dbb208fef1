package com.garnolor.nme.core.plugin.history;

import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;

import java.util.Date;

/**
 * Class for custom history query limiting timeframe of records.
 */
public class NmeHistoryTimeQuery {

  private final Date from;
  private final Date to;
  private final Date at;

  /**
   * Initialize history time query.
   * 
   * @param from from which date we should look for history
   * @param to to which date we should look for history
   * @param at single time in which we want to see the history
   */
  public NmeHistoryTimeQuery(Date from, Date to, Date at) {
    this.from = from;
    this.to = to;
    this.at = at;
  }

  public Date getFrom() {
    return from;
  }

  public Date getTo() {
    return to;
  }

  public Date getAt() {
    return at;
  }

  /**
   * True when any of the three dates is set; addTo still rejects "at" mixed with a bound.
   */
  public boolean hasQuery() {
    return at != null || from != null || to != null;
  }

  /**
   * Add records constraints to search parameters.
   * 
   * @param search current search parameters
   * @throws NmeException
   */
  public void addTo(NmeSearchParameters search) throws NmeException {
    // An "at" value, or the absence of both bounds, selects point-in-time mode; "at" combined with
    // any bound, or no value at all, is rejected.
    if (at != null || (from == null && to == null)) {
      if (at == null || from != null || to != null) {
        throw new NmeClientErrorException("In timeQuery provide either only ''at'' or at least one of ''from'', ''to''.");
      }

      // A record is valid at "at" when valid-from <= at < valid-to, so a record ending exactly at
      // "at" is excluded.
      search.addParameter(INmeHistoryEntity.COLUMN_VALID_FROM, new NmeRelationalCondition(NmeRelationalOperator.LE, at));
      search.addParameter(INmeHistoryEntity.COLUMN_VALID_TO, new NmeRelationalCondition(NmeRelationalOperator.GT, at));
    } else {
      // Range mode keeps records overlapping the window: each given bound adds one condition, and
      // a missing bound leaves that side open.
      if (from != null) {
        // Valid-to must be strictly after "from"; e.g. a record valid to 10:00 is excluded for
        // from = 10:00.
        search.addParameter(INmeHistoryEntity.COLUMN_VALID_TO, new NmeRelationalCondition(NmeRelationalOperator.GT, from));
      }
      if (to != null) {
        search.addParameter(INmeHistoryEntity.COLUMN_VALID_FROM, new NmeRelationalCondition(NmeRelationalOperator.LE, to));
      }
    }
  }
}
