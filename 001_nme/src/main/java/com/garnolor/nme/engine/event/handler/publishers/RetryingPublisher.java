package com.garnolor.nme.engine.event.handler.publishers;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Wrapping publisher that retries delegate publisher's failures if the failure is a checked exception.
 */
public class RetryingPublisher extends DelegatingPublisher {

    private static final int DEFAULT_GLOBAL_RETRIES = 5;
    private static final int DEFAULT_RETRY_DELAY = 20;
    private static final int DEFAULT_NUMBER_OF_SUCCESSES_FOR_RETRY = 10;
    private static final int DEFAULT_MAXIMUM_RETRIES = 30;

    private int globalRetries = DEFAULT_GLOBAL_RETRIES;
    private int retryDelay = DEFAULT_RETRY_DELAY;
    private int numberOfConsecutiveSuccessesGrantingRetry = DEFAULT_NUMBER_OF_SUCCESSES_FOR_RETRY;
    private int maximumRetries = DEFAULT_MAXIMUM_RETRIES;

    /**
     * Opens a new runtime for retrying publisher.
     *
     * @param getEntityEventFormat returns format of a specified entity
     * @param isInputed            tests if NME engine is trying to publish some event of a given entity
     * @param logger               logger for logging of problems
     * @param ctx                  context of this called config..
     * @param dataModel            model needed for publishers.
     * @return runtime of a retrying publisher
     * @throws NmeConfigException
     */
    @Override
    public INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
            Predicate<NmeEntityId> isInputed, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel)
            throws NmeConfigException {
        return new RetryingPublisherRuntime(getEntityEventFormat, isInputed, logger, ctx, dataModel);
    }

    private class RetryingPublisherRuntime extends DelegatingPublisherRuntime {

        private RetryingPublisherRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat,
                Predicate<NmeEntityId> canAcceptEntity, ILogger logger, INmeConfigContext ctx, INmeDataModel dataModel)
                throws NmeConfigException {
            super(getEntityEventFormat, canAcceptEntity, logger, ctx, dataModel);
        }

        @Override
        public INmeEventPublisherSession createSession(IExpressionExecutionContext ctx) throws Exception {
            return new RetryingPublisherSession(ctx);
        }

        private class RetryingPublisherSession extends DelegatingPublisherSession {

            private int successes = 0;
            /**
             * Each session starts from the publisher's configured budget, so sessions do not share
             * or drain one another's retries.
             */
            private int retries = globalRetries;

            private RetryingPublisherSession(IExpressionExecutionContext ctx) throws Exception {
                super(ctx);
            }

            @Override
            public void publish(Iterable<INmeDataChangeEventFormat.INmeDataChangeEvent> events,
                    IExpressionEvaluationContext ctx) throws Exception {

                // Loops until the delegate succeeds, an unchecked exception escapes, or the retry
                // budget reaches zero.
                for (; ; ) {
                    try {
                        getDelegate().publish(events, ctx);
                        // Counts every successful batch in this session; the counter is never
                        // reset on failure, so "consecutive" holds only in name.
                        this.successes++;
                        // A value of zero or less turns off earning retries back. With the
                        // defaults, every 10 successful batches add one retry, up to 30.
                        if (numberOfConsecutiveSuccessesGrantingRetry > 0
                                && this.successes >= numberOfConsecutiveSuccessesGrantingRetry) {
                            // This only stops growth from successes; a budget set above
                            // maximumRetries through setGlobalRetries is kept as it is.
                            if (this.retries < maximumRetries) {
                                this.retries++;
                            }
                            // Resets the counter even when the budget is already at the cap, so
                            // successes made at the cap earn nothing later.
                            this.successes = 0;
                        }
                        return;
                    } catch (RuntimeException rte) {
                        // Unchecked exceptions are passed on at once without using up a retry.
                        throw rte;
                    } catch (Exception e) {
                        if (this.retries > 0) {
                            RetryingPublisherRuntime.this.getLogger().warn("Publishing failed, retrying in " + retryDelay
                                    + " seconds (retries remaining: " + this.retries + ")", e);
                            // The same batch is sent again in full after the pause, so the
                            // delegate may receive events it had already partly accepted.
                            this.retries--;
                            // The delay is in seconds. The product is computed as an int, so a
                            // very large delay can overflow; a negative result makes Thread.sleep
                            // throw.
                            Thread.sleep(retryDelay * 1000);
                        } else {
                            // Once the budget is spent, the last checked exception reaches the
                            // caller unchanged.
                            throw e;
                        }
                    }
                }
            }

        }
    }

    /**
     * Sets number of retries to attempt.
     *
     * @param globalRetries initial number of retries to attempt.
     */
    public void setGlobalRetries(int globalRetries) {
        this.globalRetries = globalRetries;
    }

    /**
     * Sets the delay between retries in seconds.
     *
     * @param retryDelay delay between retries in seconds.
     */
    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * Sets number of successes after which number of retries is increased, maximum number of global retries is maximumRetries.
     *
     * @param numberOfConsecutiveSuccessesGrantingRetry number of successes after which number of retries is increased, maximum number of global retries is maximumRetries.
     */
    public void setNumberOfConsecutiveSuccessesGrantingRetry(int numberOfConsecutiveSuccessesGrantingRetry) {
        this.numberOfConsecutiveSuccessesGrantingRetry = numberOfConsecutiveSuccessesGrantingRetry;
    }

    /**
     * Sets the maximum number of retries when pushing one event batch.
     *
     * @param maximumRetries the maximum number of retries when pushing one event batch.
     */
    public void setMaximumRetries(int maximumRetries) {
        this.maximumRetries = maximumRetries;
    }
}
