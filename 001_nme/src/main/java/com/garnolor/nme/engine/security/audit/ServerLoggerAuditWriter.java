/*
 * Builds an audit writer on top of the server's main logger. createWriter rejects a blank logger
 * name and creates a sub-logger under the main logger with that name. The writer then creates one
 * child logger for each audit event type. Each event goes to the child for its type at info level,
 * prefixed with "[id] " when it has a correlation id.
 */
package com.garnolor.nme.engine.security.audit;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.security.INmeAuditEvent;
import com.garnolor.nme.core.security.INmeAuditWriterConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.text.MessageFormat;
import java.util.EnumMap;

/**
 * Logs audit event to server logger.
 */
public class ServerLoggerAuditWriter implements INmeAuditWriterConfig {
    /**
     * Used unless configuration sets another name. Setting it to blank makes createWriter fail.
     */
    private String loggerName = "Audit";

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    @Override
    public INmeAuditWriter createWriter(INmeConfigContext configCtx) throws NmeConfigException {
        NmeConfigUtil.assertNotNull(
                StringUtil.trimToNull(loggerName),
                MessageFormat.format("Logger {0} is missing loggerName", this.getClass().getSimpleName()),
                configCtx);
        ILogger logger = configCtx.getMainLogger().createSubLogger(loggerName);
        return new ServerLoggerAuditWriterImpl(logger);
    }

    private static class ServerLoggerAuditWriterImpl implements INmeAuditWriter {
        /**
         * The constructor fills an entry for every event type, so the lookup in write always finds
         * a logger for a non-null type.
         */
        private final EnumMap<INmeAuditEvent.NmeAuditEventType, ILogger> loggers = new EnumMap<>(INmeAuditEvent.NmeAuditEventType.class);

        public ServerLoggerAuditWriterImpl(ILogger logger) {
            for (INmeAuditEvent.NmeAuditEventType type : INmeAuditEvent.NmeAuditEventType.values()) {
                // Each child logger is named after its enum constant, so output can be split by
                // event type.
                loggers.put(type, logger.createSubLogger(type.name()));
            }
        }

        @Override
        public void write(INmeAuditEvent event) {
            if(event.getCorrelationId() != null) {
                StringBuilder sb = new StringBuilder();
                // This is the same line format LoggerAuditWriter uses, so both writers produce the
                // same message text.
                sb.append("[").append(event.getCorrelationId()).append("] ").append(event.formatAsJson());
                loggers.get(event.getType()).info(sb.toString());
            } else {
                loggers.get(event.getType()).info(event.formatAsJson());
            }
        }

        @Override
        public void close() {
        }
    }
}
