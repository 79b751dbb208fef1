/*
 * Accumulates elapsed nanoseconds per named activity over repeated start/stop pairs and renders
 * the totals. start stores a System.nanoTime stamp in startTimes; stop removes it and adds the
 * difference to the activity's running total in elapsedTimes. Each activity must be started before
 * it is stopped, and cannot be started again until stopped. Both maps are TreeMaps, so the output
 * lists activities sorted by name.
 */
package com.garnolor.nme.util.debug;

import com.ibm.icu.text.DecimalFormat;

import java.util.Map;
import java.util.TreeMap;

/**
 * Utility to track elapsed times of various activities.
 */
public class NmeElapsedTimeMonitor {

    private static final DecimalFormat FORMATTER = new DecimalFormat("#,##0");

    private final Map<String, Long> elapsedTimes = new TreeMap<String, Long>();
    private final Map<String, Long> startTimes = new TreeMap<String, Long>();

    /**
     * Throws if the activity is already running; its first start time stays.
     */
    public void start(String activity) {
        Long old = startTimes.putIfAbsent(activity, System.nanoTime());
        if (old != null) {
            throw new IllegalStateException("You cannot start activity " + activity + " twice");
        }
    }

    public void stop(String activity) {
        // The timestamp is taken first so the map lookups below are not counted in the elapsed
        // time.
        long stop = System.nanoTime();
        Long start = startTimes.get(activity);

        // The entry is removed before the check, so after a successful stop the same activity can
        // be started again.
        startTimes.remove(activity);

        if (start == null) {
            throw new IllegalStateException("Activity " + activity + " was not started");
        } else {
            long elapsed = stop - start;
            Long totalElapsed = elapsedTimes.get(activity);
            // Totals add up over runs: stops measuring 1,500 ns and then 2,000 ns for one activity
            // leave 3,500 ns.
            if (totalElapsed == null) {
                elapsedTimes.put(activity, elapsed);
            } else {
                elapsedTimes.put(activity, totalElapsed + elapsed);
            }
        }
    }

    public void print() {
        System.out.println(toString());
    }

    @Override
    public String toString() {
        // Only stopped activities are listed; one still running has no total yet.
        StringBuilder sb = new StringBuilder("\nElapsed times in nanoseconds:\n");
        for (Map.Entry<String, Long> entry : elapsedTimes.entrySet()) {
            // The pattern groups thousands, so a total of 1234567 prints as 1,234,567.
            sb.append(entry.getKey()).append(" = ").append(FORMATTER.format(entry.getValue())).append("\n");
        }
        return sb.toString();
    }
}
