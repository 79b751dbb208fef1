/*
 * Writes each transformed event message to standard output, prefixed by its entity. The runtime
 * passes the config context, format lookup and logger to the transformer base, which turns each
 * event into a message. The session receives only the non-null messages and prints them one at a
 * time.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Class that prints out event's data to console
 */
public class StdOutPublisher extends TransformerPublisher {

    /**
     * Read once at class load, so the break between the entity header and the message follows the
     * platform the engine runs on.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    public INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
            Predicate<NmeEntityId> isInputed, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel)
            throws NmeConfigException {
        // The input predicate and data model are not passed on. The base class builds the
        // transformer runtime and throws a config exception when no transformer is set.
        return new StdOutPublisherRuntime(ctx, getEntityEventFormat, logger);
    }

    private class StdOutPublisherRuntime extends TransformerPublisherRuntime {

        private StdOutPublisherRuntime(INmeConfigContext ctx,
                Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, ILogger logger)
                throws NmeConfigException {
            super(ctx, getEntityEventFormat, logger);
        }

        @Override
        public INmeEventPublisherSession createSession(IExpressionExecutionContext ctx) {
            return new StdOutPublisherSession(ctx);
        }

        private class StdOutPublisherSession extends TransformerPublisherSession {

            private StdOutPublisherSession(IExpressionExecutionContext ctx) {
                super(ctx);
            }

            @Override
            public void publish(NmeEntityId entity, String message) {
                StringBuilder sb = new StringBuilder();
                // For an entity whose toString gives X and a message M, the output is "X:", a line
                // break and then M, followed by println's own line break.
                sb.append(entity.toString()).append(":").append(LINE_SEPARATOR).append(message);
                System.out.println(sb.toString());
            }

            /**
             * Nothing is opened or buffered, so there is nothing to release.
             */
            @Override
            public void close() {

            }

        }

    }
}
