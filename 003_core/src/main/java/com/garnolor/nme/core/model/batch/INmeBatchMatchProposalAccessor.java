/*
 * Accessor for match proposal records that creates a proposal from a proposal id and a record id.
 * It also exposes a serializer, a record holder and an unordered in-list of the same type.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.SearchScope;

public interface INmeBatchMatchProposalAccessor extends INmeBatchAccessor<INmeBatchMatchProposalRecord> {
    INmeBatchMatchProposalRecord createNewRecord(long id, long recordId) throws NmeException;

    ISerializer<INmeBatchMatchProposalRecord> getSerializer();
    INmeRecordHolder<INmeBatchMatchProposalRecord> getRecordHolder();

    INmeUnorderedInList<INmeBatchMatchProposalRecord> createUnorderedDbInList(String columnName, SearchScope searchScope) throws NmeException;
}
