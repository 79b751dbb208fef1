/*
 * Runs environment checks and gathers each problem found as an issue (severity, message, cause) in
 * a list owned by the instance, which callers read with getIssues or pass to logIssues. Only the
 * temporary-file check is run at present. The list is never cleared, so each runChecks call adds
 * to the issues of earlier calls.
 */
package com.garnolor.nme.engine.config;

import com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider;
import com.garnolor.dqc.commons.fs.ITemporaryFile;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.google.common.io.Files;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic sanity checks of the engine environment.
 */
public class NmeConfigCheck {

    private final List<NmeConfigIssue> issues = new ArrayList<>();

    public void runChecks(INmeEngine engine, INmeConfigContext configCtx) {
        checkTemps(issues);
    }

    public List<NmeConfigIssue> getIssues() {
        return issues;
    }

    /**
     * WARNING issues are logged as warnings; every other severity, ERROR included, is logged as
     * fatal.
     */
    public void logIssues(ILogger logger) {
        for (NmeConfigIssue issue : issues) {
            if (issue.getSeverity() == NmeConfigIssueSeverity.WARNING) {
                logger.warn(issue.getMessage(), issue.getError());
            } else {
                logger.fatal(issue.getMessage(), issue.getError());
            }
        }
    }

    /**
     * Checks that a temporary file can be created, written and released.
     */
    private void checkTemps(List<NmeConfigIssue> issues) {
        try {
            ITemporaryFile tmpfile = DefaultTemporaryFileProvider.getInstance().createTemporaryFile();
            // Writes a single byte so that a directory that allows creation but not writing is
            // also caught.
            Files.write(new byte[] { 127 }, tmpfile.getFile());
            tmpfile.release();
        } catch (Throwable t) {
            issues.add(new NmeConfigIssue(NmeConfigIssueSeverity.ERROR, "Cannot create temporary file", t));
        }
    }

    public enum NmeConfigIssueSeverity {
        WARNING, ERROR, FATAL;
    }

    private static class NmeConfigIssue {

        private final NmeConfigIssueSeverity severity;
        private final String message;
        private final Throwable error;

        public NmeConfigIssue(NmeConfigIssueSeverity severity, String message, Throwable error) {
            this.severity = severity;
            this.message = message;
            this.error = error;
        }

        public NmeConfigIssueSeverity getSeverity() {
            return severity;
        }

        public String getMessage() {
            return message;
        }

        public Throwable getError() {
            return error;
        }
    }
}
