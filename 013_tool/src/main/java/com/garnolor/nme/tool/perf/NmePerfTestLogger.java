/*
 * Sends every message both to an append-mode log file and to standard output. info and error add a
 * timestamp prefix, and error also keeps the bare message in a list that callers can read back.
 */
package com.garnolor.nme.tool.perf;

import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NmePerfTestLogger {
    private static final ThreadSafeSimpleDateFormat DATE_FORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final File logFile;
    private final PrintWriter logOutput;
    private final List<String> errors = new ArrayList<String>();

    public NmePerfTestLogger(String logFileName) throws FileNotFoundException {
        this.logFile = new File(logFileName);
        // Append mode keeps lines from earlier runs in the same file.
        this.logOutput = new PrintWriter(new FileOutputStream(logFile, true));
    }

    public void info(String message) {
        line(DATE_FORMAT.format(new Date()) + " " + message);
    }

    public void error(String message) {
        line(DATE_FORMAT.format(new Date()) + " ERROR: " + message);
        // The message is stored without the timestamp or ERROR prefix.
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }

    public void line() {
        text("\n");
    }

    public void line(String message) {
        text(message+"\n");
    }

    public void text(String message) {
        // The PrintWriter has no autoflush, so file output may appear only when it is flushed or
        // closed.
        logOutput.print(message);
        System.out.print(message);
    }

    public void close() {
        StreamUtils.safeClose(logOutput);
    }
}
