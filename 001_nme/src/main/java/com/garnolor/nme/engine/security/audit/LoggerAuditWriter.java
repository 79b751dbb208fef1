/*
 * Builds an audit writer from an XML logging configuration file. createWriter checks that the path
 * is set and the file exists, resolves it through the config context, and binds the file's root
 * element onto a LoggingConfigBean. It wraps the rule-based log writer built from that bean in a
 * private writer. The private writer logs each event at INFO, tagged with its type name. close
 * disposes the log writer once, and after that both write and close throw IllegalStateException.
 */
package com.garnolor.nme.engine.security.audit;

import com.garnolor.dqc.commons.logging.appenders.ILogWriter;
import com.garnolor.dqc.commons.logging.appenders.Level;
import com.garnolor.dqc.commons.logging.appenders.LogAppenderContext;
import com.garnolor.dqc.commons.logging.appenders.RuleBasedLogWriter;
import com.garnolor.dqc.commons.logging.config.LoggingConfigBean;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.security.INmeAuditEvent;
import com.garnolor.nme.core.security.INmeAuditWriterConfig;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.io.File;
import java.text.MessageFormat;

import org.w3c.dom.Element;

public class LoggerAuditWriter implements INmeAuditWriterConfig {
    private String loggerConfig;

    public String getLoggerConfig() {
        return loggerConfig;
    }

    public void setLoggerConfig(String loggerConfig) {
        this.loggerConfig = loggerConfig;
    }

    @Override
    public INmeAuditWriter createWriter(INmeConfigContext configCtx) throws NmeConfigException {
        // A null, empty or whitespace-only path fails here, before the file-existence check runs.
        NmeConfigUtil.assertNotNull(
                StringUtil.trimToNull(loggerConfig),
                MessageFormat.format("Logger {0} is missing loggerConfig", this.getClass().getSimpleName()),
                configCtx);
        NmeConfigUtil.assertFileExists(loggerConfig, "", configCtx);
        // The file is resolved through the config context, so a relative path is interpreted by
        // that context rather than by the working directory.
        File configFile = configCtx.resolveFile(loggerConfig);

        LoggingConfigBean bean = new LoggingConfigBean();
        // Any Throwable from XML parsing or bean binding, Errors included, is rethrown as
        // NmeConfigException carrying the config context.
        try {
            Element el = XmlDomUtil.createRootElement(configFile);
            BeanUtil.setUpBean(bean, el);
        } catch (Throwable t) {
            throw new NmeConfigException(configCtx, t);
        }
        RuleBasedLogWriter logWriter = new RuleBasedLogWriter(
                bean,
                new LogAppenderContext(configFile));

        return new LoggerAuditWriterImpl(logWriter);
    }

    private static class LoggerAuditWriterImpl implements INmeAuditWriter {
        private final ILogWriter logWriter;

        /**
         * Set by close and checked by both write and close, so the writer is single-use.
         */
        private boolean closed = false;

        public LoggerAuditWriterImpl(ILogWriter logWriter) {
            this.logWriter = logWriter;
        }

        @Override
        public void write(INmeAuditEvent event) {
            if (closed) {
                throw new IllegalStateException("AuditWriter is closed");
            }
            // With correlation id 42, the logged message is "[42] " followed by the event's JSON.
            // Without an id, only the JSON is logged.
            if (event.getCorrelationId() != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("[").append(event.getCorrelationId()).append("] ").append(event.formatAsJson());
                // The event type name is passed as the single entry of the tag array, so the
                // logging rules can tell event types apart.
                logWriter.log(Level.INFO, new String[]{event.getType().name()}, sb.toString());
            } else {
                logWriter.log(Level.INFO, new String[]{event.getType().name()}, event.formatAsJson());
            }
        }

        @Override
        public void close() {
            if (closed) {
                throw new IllegalStateException("AuditWriter is already closed");
            }
            if (logWriter != null) {
                // The flag is set before dispose, so the writer counts as closed even if dispose
                // throws.
                closed = true;
                logWriter.dispose();
            }
        }
    }
}
