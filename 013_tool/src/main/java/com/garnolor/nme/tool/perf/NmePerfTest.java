/*
 * Runs a benchmark in a fixed order: generate random records into a temporary file, time a
 * file-to-file copy, then for each configured data source time an insert, a CTAS copy and an FTS
 * over the copy. Every step registers a named timing with the shared NmePerfTestTimer, and
 * logTimings or logTimingsCSV report them afterwards. recordStorage is filled and closed once, and
 * each later step opens its own reader over it. runTest must run before either reporting method,
 * because the timer is created there.
 */
package com.garnolor.nme.tool.perf;

import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.HumanReadableUtils;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.tool.perf.db.NmePerfTestDbTable;
import com.garnolor.nme.tool.perf.db.NmePerfTestNamedDataSource;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class NmePerfTest {
    /**
     * The same table name is used for every data source.
     */
    private static final String DB_TABLE_NAME = "MDC_PERF_TEST";

    private final NmePerfTestConfig testConfig;
    private final NmePerfTestRecordType recordType;
    private NmeFileStorage<NmePerfTestRecord> recordStorage;
    private NmePerfTestTimer timer;

    public NmePerfTest(NmePerfTestConfig testConfig) {
        this.testConfig = testConfig;
        recordType = testConfig.getRecordType();
    }

    public void runTest(NmePerfTestLogger log) throws Exception {
        timer = new NmePerfTestTimer(log);

        // Generation must come first, because the copy and database steps read recordStorage.
        generateData(testConfig.getRecordCount());
        testReadWrite();

        for (NmePerfTestNamedDataSource ds : testConfig.getDataSources()) {
            try {
                testDatabase(ds);
            }
            catch (Throwable t) {

                log.error("Cannot test database " + ds.getName() + ": " + ExceptionUtil.collectFullExceptionDump(t));
            }
        }


    }

    /**
     * Prints each timing with elapsed time, record rate and byte rate, using the same rate formula
     * as logTimingsCSV.
     */
    public void logTimings(NmePerfTestLogger log) {
        for (NmePerfTestTimer.NmePerfTestTiming timing : timer.getTimings()) {
            log.line(timing.getName());
            long ms = timing.getElapsedMs();
            // Divides by elapsed ms, at least 1 for a timing that finished within the same
            // millisecond. Example: 10000 records in 2000 ms gives 5000 records/s.
            long recPsec = timing.getRecordCount() * 1000 / Math.max(ms, 1);
            long bytesPsec = timing.getByteCount() * 1000 / Math.max(ms, 1);
            log.line(" elapsed: " + TimeUtil.formatTime(ms));
            log.line(" records: " + timing.getRecordCount() + " = " + recPsec + " records/s");
            log.line(" size: " + HumanReadableUtils.getSizeWithUnits(timing.getByteCount()) + " = " + HumanReadableUtils.getSizeWithUnits(bytesPsec) + "/s");
        }
    }

    /**
     * Writes one semicolon-separated header line, then one row per timing in the order the timings
     * were created.
     */
    public void logTimingsCSV(NmePerfTestLogger log) {
        log.line("name;elapsed_ms;record_count;byte_size;rec_per_sec;bytes_per_sec");
        for (NmePerfTestTimer.NmePerfTestTiming timing : timer.getTimings()) {
            long ms = timing.getElapsedMs();
            long recPsec = timing.getRecordCount() * 1000 / Math.max(ms, 1);
            long bytesPsec = timing.getByteCount() * 1000 / Math.max(ms, 1);
            StringBuilder sb = new StringBuilder();
            sb.append(timing.getName()).append(";");
            sb.append(ms).append(";");
            sb.append(timing.getRecordCount()).append(";");
            sb.append(timing.getByteCount()).append(";");
            sb.append(recPsec).append(";");
            sb.append(bytesPsec);
            log.line(sb.toString());
        }
    }

    /**
     * The timing covers record generation, serialization and writing, since it starts before the
     * file is opened.
     */
    private void generateData(long recordCount) throws IOException, NmeException {
        final NmePerfTestTimer.NmePerfTestTiming timing = timer.createTiming("generateData");
        timing.start();

        final File f = new File(testConfig.getTmpDirectory(), "data.tmp");
        // The file is removed when the JVM exits, because later steps still need it during the
        // run.
        f.deleteOnExit();

        recordStorage = new NmeFileStorage<NmePerfTestRecord>(f, recordType.getSerializer());
        NmePerfTestRecordGenerator generator = new NmePerfTestRecordGenerator(recordType);
        for (long i = 0; i < recordCount; i++) {
            recordStorage.write(generator.generateRecord());
            timing.progress(i, recordCount);
        }
        // Closing before stop puts the final flush inside the measured time and lets openReader be
        // called later.
        recordStorage.close();

        timing.stop();
        timing.setRecordCount(recordCount);
        // The byte count is read after close, so no buffered bytes are missing from the file
        // length.
        timing.setByteCount(f.length());
    }

    /**
     * Times reading every stored record and writing it to a second file; the finally block deletes
     * that file whether or not the copy succeeds.
     */
    private void testReadWrite() throws Exception {
        final NmePerfTestTimer.NmePerfTestTiming timing = timer.createTiming("appServer Java/NME readWrite");
        timing.start();

        final File f = new File(testConfig.getTmpDirectory(), "data2.tmp");

        try {
            final NmeFileStorage<NmePerfTestRecord> tempTarget = new NmeFileStorage<NmePerfTestRecord>(f, recordType.getSerializer());
            long count = 0;
            long total = recordStorage.size();
            for (NmePerfTestRecord rec : recordStorage.openReader()) {
                tempTarget.write(rec);
                // count is passed before it is incremented, so progress sees steps 0, 1, 2 and
                // checks elapsed time at every multiple of 1000.
                timing.progress(count, total);
                count++;
            }
            tempTarget.close();

            timing.stop();
            // The record count comes from the copy's own counter, so it shows how many records
            // actually arrived.
            timing.setRecordCount(tempTarget.size());
            timing.setByteCount(f.length());
        } finally {
            f.delete();
        }
    }

    /**
     * Creates the test table, then times three dependent steps: insert all records, copy the table
     * with CTAS, and run FTS on that copy. tableCopy stays null if the CTAS step is never reached,
     * and safeDrop skips null, so the finally block works after a failure at any point.
     */
    private void testDatabase(NmePerfTestNamedDataSource dataSource) throws Exception {
        NmePerfTestDbTable testTable = NmePerfTestDbTable.create(dataSource.getDataSource(), DB_TABLE_NAME, recordType, testConfig.isOverWriteTable());
        NmePerfTestDbTable tableCopy = null;
        try {

            {
                final NmePerfTestTimer.NmePerfTestTiming timing = timer.createTiming("database (" + dataSource.getName() + ") insert");
                timing.start();
                // Batch size, commit size and parallelism come straight from the configuration,
                // whose validate checks that the commit size is a multiple of the batch size.
                final NmePerfTestDbTable.INmePerfTestDbWriter writer = testTable.createWriter(testConfig.getBatchSize(), testConfig.getCommitSize(), testConfig.getInsertParallelism());
                long count = 0;
                long total = recordStorage.size();
                try {
                    for (NmePerfTestRecord rec : recordStorage.openReader()) {
                        writer.insert(rec.getData());
                        timing.progress(count, total);
                        count++;
                    }
                } finally {
                    // The writer is closed even when an insert fails, and stop comes after close,
                    // so time spent in close is counted.
                    writer.close();
                }
                timing.stop();
                timing.setRecordCount(recordStorage.size());
                // The byte size is what the table reports after the insert, not the size of the
                // data file.
                timing.setByteCount(testTable.getSizeInBytes());
            }

            {
                final NmePerfTestTimer.NmePerfTestTiming timing = timer.createTiming("database (" + dataSource.getName() + ") CTAS (" + testTable.getSqlForCTAS() + ")");
                timing.start();

                tableCopy = testTable.runCTAS();

                timing.stop();
                timing.setRecordCount(recordStorage.size());
                timing.setByteCount(tableCopy.getSizeInBytes());
            }

            {
                // Uses the table made by CTAS, so FTS reads a table just built by the database.
                final NmePerfTestTimer.NmePerfTestTiming timing = timer.createTiming("database (" + dataSource.getName() + ") FTS (" + tableCopy.getSqlForFTS() + ")");
                timing.start();

                tableCopy.runFTS();

                timing.stop();
                timing.setRecordCount(recordStorage.size());
                timing.setByteCount(tableCopy.getSizeInBytes());
            }
        } finally {
            if (testConfig.isDropTable()) {
                safeDrop(testTable);
                safeDrop(tableCopy);
            }
        }


    }

    /**
     * Errors from drop are printed and swallowed, so a failing first drop does not stop the
     * second, and does not hide an exception already thrown from the try block.
     */
    private void safeDrop(NmePerfTestDbTable dbTable) {
        if (dbTable != null) {
            try {
                dbTable.drop();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Collects timings in the order they are created; getTimings returns the live list, not a
     * copy.
     */
    public static class NmePerfTestTimer {
        private final List<NmePerfTestTiming> timings = new ArrayList<NmePerfTestTiming>();
        private final NmePerfTestLogger log;

        public NmePerfTestTimer(NmePerfTestLogger log) {
            this.log = log;
        }

        public NmePerfTestTiming createTiming(String name) {
            final NmePerfTestTiming timing = new NmePerfTestTiming(name);
            timings.add(timing);
            return timing;
        }

        public List<NmePerfTestTiming> getTimings() {
            return timings;
        }

        /**
         * Inner, not static, so each timing writes progress and start or stop messages to its
         * timer's log.
         */
        public class NmePerfTestTiming {
            private final String name;

            private long byteCount;
            private long recordCount;
            private long started;
            private long finished;
            /**
             * Milliseconds that must pass before the first progress line; it doubles after each
             * line.
             */
            private long timeStep = 10000;

            private NmePerfTestTiming(String name) {
                this.name = name;
            }

            public void start() {
                log.info("Starting " + name);
                started = System.currentTimeMillis();
            }

            // checked every 1000 steps; logs once elapsed time passes timeStep, which then doubles
            public void progress(long step, long total) {
                if (step % 1000 == 0) {
                    long elapsed = System.currentTimeMillis() - started;
                    if (elapsed > timeStep) {
                        timeStep *= 2;
                        double percentage = ((double) step) / ((double) total);
                        // Extrapolates total time from the share done. Example: step 20000 of
                        // 100000 after 12000 ms is 0.2, so expected total is 12000 / 0.2 = 60000
                        // ms.
                        long expected = Math.round(((double) elapsed) / percentage);
                        log.info(MessageFormat.format("{0}/{1} = {2}% in {3} => expected total {4}",
                                step, total, percentage * 100, TimeUtil.formatTime(elapsed), TimeUtil.formatTime(expected)));
                    }
                }
            }

            public void stop() {
                finished = System.currentTimeMillis();
                log.info("Finished " + name + " in " + (finished - started) + "ms");
            }

            public void setByteCount(long byteCount) {
                this.byteCount = byteCount;
            }

            public void setRecordCount(long recordCount) {
                this.recordCount = recordCount;
            }

            public String getName() {
                return name;
            }

            public long getByteCount() {
                return byteCount;
            }

            public long getRecordCount() {
                return recordCount;
            }

            /**
             * Meaningful only after both start and stop have been called.
             */
            public long getElapsedMs() {
                return finished - started;
            }
        }


    }
}
