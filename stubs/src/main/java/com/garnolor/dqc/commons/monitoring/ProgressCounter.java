// Stand-in for the host's ProgressCounter: counts the records a step has handled, from start to end.
package com.garnolor.dqc.commons.monitoring;

public class ProgressCounter {

    private final String name;
    private long count;
    private boolean ended;

    public ProgressCounter(String name) {
        this.name = name;
    }

    public void add(long n) {
        count += n;
    }

    public long getCount() {
        return count;
    }

    public void end() {
        ended = true;
    }

    public boolean isEnded() {
        return ended;
    }

    @Override
    public String toString() {
        return name + ": " + count + (ended ? " (done)" : "");
    }
}
