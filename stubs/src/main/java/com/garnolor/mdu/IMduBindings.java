// Stand-in for the host matching engine's IMduBindings: writes the match information of a record.
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduBindings {

    /**
     * @param quality     match quality (1 for an exact match)
     * @param relatedId   id of the record it matched to
     * @param rule        name of the rule that matched
     */
    void setMatchInfo(IRecord rec, double quality, long relatedId, String rule);
}
