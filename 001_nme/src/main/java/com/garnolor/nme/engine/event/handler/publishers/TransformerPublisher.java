/*
 * Turns batches of data change events into text messages and hands them to a subclass, one message
 * per event. The publisher holds the configured transformer. Each runtime derives a transformer
 * runtime from it, and each session derives a transformer session from that runtime, so
 * setTransformer must be called before createRuntime. Events for which the transformer session
 * returns null are dropped, so subclasses only implement the per-entity publish.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.engine.event.handler.publishers.transformers.ITransformer;

import java.util.function.Function;

/**
 * Base class for publishers using transformers. The base class will pass only applicable events
 */
public abstract class TransformerPublisher implements INmeEventPublisher {

    abstract class TransformerPublisherRuntime extends NmeEventPublisherRuntimeBase {

        private final ITransformer.ITransformerRuntime transformer;

        TransformerPublisherRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, ILogger logger) throws NmeConfigException {
            super(logger);
            // The check runs at runtime creation, not in the setter, so a publisher without a
            // transformer fails when a runtime is created, and the error carries the config
            // context.
            if(TransformerPublisher.this.transformer == null) {
                throw new NmeConfigException(ctx, "The transformer cannot be null.");
            }
            this.transformer = TransformerPublisher.this.transformer.createRuntime(ctx, getEntityEventFormat);
        }

        public abstract class TransformerPublisherSession implements INmeEventPublisherSession {

            private final ITransformer.ITransformerRuntime.ITransformerSession transformer;

            TransformerPublisherSession(IExpressionExecutionContext ctx) {
                this.transformer = TransformerPublisherRuntime.this.transformer.createSession(ctx);
            }

            @Override
            public final void publish(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events, IExpressionEvaluationContext ctx) throws Exception {

                for (INmeDataChangeEventFormat.INmeDataChangeEvent event : events) {
                    String msg = this.transformer.evaluate(event, ctx);
                    if (msg != null) {
                        publish(event.getEntityId(), msg);
                    }
                }

            }

            public abstract void publish(NmeEntityId entity, String message) throws Exception;

        }
    }

    /**
     * Shared configuration object. Each runtime keeps its own final transformer runtime built from
     * it, so replacing it later does not change runtimes that already exist.
     */
    private ITransformer transformer;

    /**
     * Gets event transformer to transform events into a messages
     *
     * @return event transformer to transform events into a messages
     */
    public ITransformer getTransformer() {
        return this.transformer;
    }

    /**
     * Sets event transformer to transform events into a messages
     *
     * @param transformers event transformer to transform events into a messages
     */
    public void setTransformer(ITransformer transformers) {
        this.transformer = transformers;
    }
}
