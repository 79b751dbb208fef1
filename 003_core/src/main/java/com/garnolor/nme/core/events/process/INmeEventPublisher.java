/*
 * Defines a publisher that works in three stages. The configured publisher creates a runtime from
 * a per-entity format lookup, a predicate naming the entities that request all events, a logger, a
 * config context and a model. The runtime opens a session per execution context, and each session
 * publishes batches of events until it is closed.
 */
package com.garnolor.nme.core.events.process;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Publishes data events to a backend
 */
public interface INmeEventPublisher {
    
    public interface INmeEventPublisherRuntime {
        public interface INmeEventPublisherSession {
            /**
             * Takes a whole batch per call together with the evaluation context; any failure is
             * thrown as a plain Exception.
             */
            void publish(Iterable<INmeDataChangeEvent> event, IExpressionEvaluationContext context) throws Exception;
            
            void close() throws Exception;
        }       
        
        INmeEventPublisherSession createSession(IExpressionExecutionContext context) throws Exception;
    }
          
    INmeEventPublisherRuntime createRuntime(Function<NmeEntityId, INmeDataChangeEventFormat> formatProvider, Predicate<NmeEntityId> requestsAllEvents, ILogger updateListener, INmeConfigContext configContext, INmeDataModel model) throws NmeConfigException;

}
