// Stand-in for the salesforce connector's AbstractChangeEventQueue: the events of one subscribed
// channel, handed out in replay-id order, each after the last one handed out. The events are
// CometD messages read from an event source on this machine: a directory of *.json files, or a
// file: or http: URL of a JSON document; each holds one message or an array of messages, e.g.
// {"channel":"/data/AccountChangeEvent","data":{"payload":{...},"event":{"replayId":12}}}.
package com.garnolor.extension.salesforce.connector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.ConnectException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.common.JettyJSONContextClient;

public abstract class AbstractChangeEventQueue implements AutoCloseable {

    private static final long POLL_MS = 100;

    private final String source;
    private final String channelName;
    private final JettyJSONContextClient json = new JettyJSONContextClient();
    private long lastReplayId;
    private volatile boolean closed;

    protected AbstractChangeEventQueue(String source, String channelName, long replayId) throws ConnectionException {
        this.source = source;
        this.channelName = channelName;
        if (replayId == -1) {
            long max = Long.MIN_VALUE;
            try {
                for (Message m : readChannel()) {
                    max = Math.max(max, extractReplayId(m));
                }
            } catch (ConnectException e) {
                throw new ConnectionException("Cannot subscribe to " + channelName, e);
            }
            lastReplayId = max;
        } else if (replayId == -2) {
            lastReplayId = Long.MIN_VALUE;
        } else {
            lastReplayId = replayId;
        }
    }

    /**
     * @return the replay id of a change event (data.event.replayId)
     */
    @SuppressWarnings("unchecked")
    public static long extractReplayId(Message message) {
        Map<String, Object> data = message.getDataAsMap();
        Object event = data == null ? null : data.get("event");
        Object id = event instanceof Map ? ((Map<String, Object>) event).get("replayId") : null;
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null) {
            return Long.parseLong(id.toString());
        }
        throw new IllegalArgumentException("Change event has no replay id: " + message);
    }

    /**
     * Waits up to the timeout for the next event after the last one handed out.
     * @return the event, or null when none came in time
     * @throws ConnectException the event source cannot be read
     */
    public Message next(long timeoutMs) throws ConnectException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!closed) {
            Message next = null;
            for (Message m : readChannel()) {
                long id = extractReplayId(m);
                if (id > lastReplayId && (next == null || id < extractReplayId(next))) {
                    next = m;
                }
            }
            if (next != null) {
                lastReplayId = extractReplayId(next);
                return next;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                Thread.sleep(Math.min(POLL_MS, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private List<Message> readChannel() throws ConnectException {
        List<Message> result = new ArrayList<>();
        try {
            List<String> docs = new ArrayList<>();
            File dir = new File(source);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
                if (files != null) {
                    java.util.Arrays.sort(files, Comparator.comparing(File::getName));
                    for (File f : files) {
                        docs.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    }
                }
            } else {
                try (InputStream in = new URL(source).openStream()) {
                    docs.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            for (String doc : docs) {
                for (Message.Mutable m : json.parse(doc)) {
                    if (channelName.equals(m.getChannel())) {
                        result.add(m);
                    }
                }
            }
        } catch (IOException | ParseException e) {
            throw new ConnectException("Cannot read change events from " + source, e);
        }
        return result;
    }

    @Override
    public void close() {
        closed = true;
    }
}
