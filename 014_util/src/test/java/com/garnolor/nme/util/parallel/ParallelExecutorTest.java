package com.garnolor.nme.util.parallel;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ParallelExecutorTest {

    /** A task that records its name when it runs, producing one result and needing others. */
    private static ParallelTaskBase task(String name, List<String> log, String result, String... deps) {
        return new ParallelTaskBase() {
            @Override
            public void run(IParallelRunContext context) {
                if (name.startsWith("fail")) {
                    throw new IllegalStateException(name);
                }
                synchronized (log) {
                    log.add(name);
                }
            }

            @Override
            public Collection<Object> getResults() {
                return result == null ? Collections.emptySet() : Collections.singleton(result);
            }

            @Override
            public Collection<Object> getDependences() {
                return new ArrayList<>(List.of((Object[]) deps));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Test
    void runsTasksInDependencyOrder() {
        List<String> log = new ArrayList<>();
        ParallelExecutor ex = new ParallelExecutor(3);
        ex.addAll(task("load", log, "loaded", "cleansed"), task("report", log, null, "loaded", "cleansed"),
                task("cleanse", log, "cleansed", "read"), task("read", log, "read"));
        assertTrue(ex.run());
        assertEquals(List.of("read", "cleanse", "load", "report"), log);
    }

    @Test
    void failureStopsDependantsAndIsReported() {
        List<String> log = new ArrayList<>();
        ParallelExecutor ex = new ParallelExecutor(2);
        ex.addAll(task("fail-read", log, "read"), task("cleanse", log, null, "read"));
        assertFalse(ex.run());
        assertEquals("fail-read", ex.getErrors().iterator().next().getMessage());
        assertTrue(log.isEmpty());
    }

    @Test
    void runsTaskAddedAfterItsProducerFinished() {
        List<String> log = new ArrayList<>();
        ParallelExecutor ex = new ParallelExecutor(2);
        ex.add(task("read", log, "read"));
        assertTrue(ex.run());
        ex.add(task("cleanse", log, null, "read"));
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), ex::run));
        assertEquals(List.of("read", "cleanse"), log);
    }

    @Test
    void rejectsUnknownDependenceAndDoubleResult() {
        ParallelExecutor ex = new ParallelExecutor(1);
        List<String> log = new ArrayList<>();
        assertThrows(IllegalStateException.class, () -> ex.add(task("cleanse", log, null, "read")));
        ex.add(task("read", log, "read"));
        assertThrows(IllegalStateException.class, () -> ex.add(task("read2", log, "read")));
    }
}
