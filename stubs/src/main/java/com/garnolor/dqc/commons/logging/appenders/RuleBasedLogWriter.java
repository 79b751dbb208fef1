// Stand-in for the host's RuleBasedLogWriter: writes each line to the appenders of a logging
// configuration whose rules take it (level at least the appender's, one of its categories when it
// names any). A line reads "yyyy-MM-dd HH:mm:ss.SSS LEVEL [category,...] message"; files are
// appended to, in UTF-8, and flushed after each line.
package com.garnolor.dqc.commons.logging.appenders;

import com.garnolor.dqc.commons.logging.config.LogAppenderBean;
import com.garnolor.dqc.commons.logging.config.LoggingConfigBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuleBasedLogWriter implements ILogWriter {

    private final List<Appender> appenders = new ArrayList<>();
    private boolean disposed;

    /**
     * @throws UncheckedIOException when a log file cannot be opened
     * @throws IllegalArgumentException when an appender has no file
     */
    public RuleBasedLogWriter(LoggingConfigBean config, LogAppenderContext ctx) {
        for (LogAppenderBean bean : config.getAppenders()) {
            if (bean.getFile() == null) {
                throw new IllegalArgumentException("Log appender without file");
            }
            File file = ctx.resolveFile(bean.getFile());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Set<String> categories = new HashSet<>();
            if (bean.getCategories() != null) {
                for (String c : bean.getCategories().split(",")) {
                    if (!c.trim().isEmpty()) {
                        categories.add(c.trim());
                    }
                }
            }
            Writer w;
            try {
                w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            appenders.add(new Appender(bean.getLevel() == null ? Level.DEBUG : bean.getLevel(), categories, w));
        }
    }

    @Override
    public synchronized void log(Level level, String[] categories, String message) {
        if (disposed) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " "
                + Arrays.toString(categories) + " " + message + System.lineSeparator();
        for (Appender a : appenders) {
            if (a.accepts(level, categories)) {
                try {
                    a.writer.write(line);
                    a.writer.flush();
                } catch (IOException e) {
                    System.err.println("Cannot write log line: " + e);
                }
            }
        }
    }

    @Override
    public synchronized void dispose() {
        disposed = true;
        for (Appender a : appenders) {
            try {
                a.writer.close();
            } catch (IOException e) {
                System.err.println("Cannot close log file: " + e);
            }
        }
    }

    private static final class Appender {
        final Level level;
        final Set<String> categories;
        final Writer writer;

        Appender(Level level, Set<String> categories, Writer writer) {
            this.level = level;
            this.categories = categories;
            this.writer = writer;
        }

        boolean accepts(Level l, String[] lineCategories) {
            if (l.compareTo(level) < 0) {
                return false;
            }
            if (categories.isEmpty()) {
                return true;
            }
            for (String c : lineCategories) {
                if (categories.contains(c)) {
                    return true;
                }
            }
            return false;
        }
    }
}
