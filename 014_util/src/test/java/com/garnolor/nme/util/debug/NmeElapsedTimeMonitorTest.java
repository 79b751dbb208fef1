package com.garnolor.nme.util.debug;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NmeElapsedTimeMonitorTest {

    @Test
    void secondStartKeepsTheFirstStartTime() throws Exception {
        NmeElapsedTimeMonitor monitor = new NmeElapsedTimeMonitor();
        monitor.start("load");
        Thread.sleep(30);
        assertThrows(IllegalStateException.class, () -> monitor.start("load"));
        monitor.stop("load");
        assertThrows(IllegalStateException.class, () -> monitor.stop("load"));
        String line = monitor.toString().replaceAll("(?s).*load = ([^\\n]*).*", "$1");
        assertTrue(Long.parseLong(line.replaceAll("[^0-9]", "")) >= 30_000_000L, monitor.toString());
    }
}
