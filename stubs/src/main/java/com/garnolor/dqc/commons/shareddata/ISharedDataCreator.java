// Stand-in for the host's ISharedDataCreator: creates, once per request and id, data that the steps of the
// request share, and disposes it when the request ends.
package com.garnolor.dqc.commons.shareddata;

import java.util.Map;

public interface ISharedDataCreator {

    Map<String, Object> getParameters();

    /** Data of equal ids (and parameters) is created once per request. */
    Object getId();

    void dispose(ISharedDataCreatorObject data);

    ISharedDataCreatorObject createData() throws Exception;

    /** The shared data created. */
    interface ISharedDataCreatorObject {
        Object getData();
    }
}
