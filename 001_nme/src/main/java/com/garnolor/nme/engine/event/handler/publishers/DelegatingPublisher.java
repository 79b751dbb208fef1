/*
 * Base for publishers that wrap another INmeEventPublisher. Building a DelegatingPublisherRuntime
 * fails with NmeConfigException when no delegate is set. Otherwise it builds the delegate's
 * runtime with the same format lookup, producibility predicate, context and data model, and gives
 * it a sub-logger named after the delegate's simple class name. A DelegatingPublisherSession opens
 * the delegate runtime's session and forwards publish and close to it unchanged. The getDelegate
 * accessors expose the wrapped publisher, runtime and session.
 */
package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.events.process.INmeEventPublisher;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.function.Function;
import java.util.function.Predicate;

public abstract class DelegatingPublisher implements INmeEventPublisher {

    private INmeEventPublisher delegate;

    public abstract class DelegatingPublisherRuntime extends NmeEventPublisherRuntimeBase {

        private INmeEventPublisherRuntime delegate;

        /**
         * The null check runs before createRuntime, so a missing delegate is reported as a
         * configuration error rather than failing on a null reference.
         */
        DelegatingPublisherRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat, Predicate<NmeEntityId> isInputed, ILogger logger,
                INmeConfigContext ctx, INmeDataModel dataModel) throws NmeConfigException {
            super(logger);

            if (DelegatingPublisher.this.delegate == null) {
                throw new NmeConfigException(ctx, "Delegate event publisher cannot be null");
            }

            delegate = DelegatingPublisher.this.delegate.createRuntime(getEntityEventFormat, isInputed, logger.createSubLogger(DelegatingPublisher.this.delegate
                    .getClass().getSimpleName()), ctx, dataModel);
        }

        public class DelegatingPublisherSession implements INmeEventPublisherSession {

            private INmeEventPublisherSession delegate;

            /**
             * Any exception from the delegate's createSession propagates, and no wrapper session
             * is created.
             */
            DelegatingPublisherSession(IExpressionExecutionContext ctx) throws Exception {
                this.delegate = DelegatingPublisherRuntime.this.delegate.createSession(ctx);
            }

            @Override
            public void publish(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events, IExpressionEvaluationContext evalCtx) throws Exception {
                this.delegate.publish(events, evalCtx);
            }

            /**
             * Closes only the delegate session; this wrapper holds nothing else to release.
             */
            @Override
            public void close() throws Exception {
                this.delegate.close();
            }

            public INmeEventPublisherSession getDelegate() {
                return delegate;
            }
        }

        public INmeEventPublisherRuntime getDelegate() {
            return delegate;
        }
    }

    public INmeEventPublisher getDelegate() {
        return delegate;
    }

    public void setDelegate(INmeEventPublisher delegate) {
        this.delegate = delegate;
    }
}
