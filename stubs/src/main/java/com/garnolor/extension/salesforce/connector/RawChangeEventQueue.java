// Stand-in for the salesforce connector's RawChangeEventQueue: change events of one channel as
// raw CometD messages (see AbstractChangeEventQueue).
package com.garnolor.extension.salesforce.connector;

public class RawChangeEventQueue extends AbstractChangeEventQueue {

    RawChangeEventQueue(String source, String channelName, long replayId) throws ConnectionException {
        super(source, channelName, replayId);
    }
}
