// Stand-in for the host's RingBuffer: a window of the last n objects put in; putting into a full
// window evicts and returns the oldest one.
package com.garnolor.dqc.commons.util;

public class RingBuffer {

    private final Object[] items;
    private int next;
    private int size;

    public RingBuffer(int capacity) {
        items = new Object[capacity];
    }

    /** Puts the object in; returns the object evicted to make room, or null if none was. */
    public Object put(Object item) {
        Object evicted = size == items.length ? items[next] : null;
        items[next] = item;
        next = (next + 1) % items.length;
        if (size < items.length) {
            size++;
        }
        return evicted;
    }
}
