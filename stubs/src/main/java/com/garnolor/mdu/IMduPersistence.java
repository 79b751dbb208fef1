// Stand-in for the host matching engine's IMduPersistence: the callbacks through which the matching engine
// reads and writes the ids, groups, flags and keys of the records it matches, and fetches stored records.
package com.garnolor.mdu;

import com.garnolor.dqc.model.elements.data.IRecord;

public interface IMduPersistence {

    long getId(IRecord rec);

    long getGroupId(IRecord rec);

    void setGroupId(IRecord rec, long groupId);

    void setMatchInfo(IRecord rec, double quality, long relatedId, String rule);

    void reset();

    boolean isRematch(IRecord rec);

    boolean isIsolated(IRecord rec);

    boolean isNoMatchMode();

    long getNextGroupId() throws Exception;

    /** The group id of a record alone in its group; a new group id unless the persistence says otherwise. */
    default long getNextSingleGroupId() throws Exception {
        return getNextGroupId();
    }

    /** Stores the match keys of a record. */
    void addUpdateKeys(Long id, String... keys) throws Exception;

    /** Fetches stored records having the given match keys. */
    IFetcher<String> createKeyFetcher(IMduLogging log) throws Exception;

    /** Fetches whole stored groups of records having the given match keys. */
    IFetcher<String> createKeyGroupFetcher(IMduLogging log) throws Exception;

    /** Fetches the stored records of the given group ids. */
    IFetcher<Long> createGroupFetcher() throws Exception;

    /** Fetches stored records by keys given first. */
    interface IFetcher<K> {
        void addFetchKeys(@SuppressWarnings("unchecked") K... keys) throws Exception;

        void fetchRecords(IFetchClient client) throws Exception;
    }

    /** Receives fetched records. */
    interface IFetchClient {
        void submitRecord(long id, IRecord rec) throws Exception;
    }
}
