package com.garnolor.nme.engine.event.handler.publishers.transformers;

import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.function.Function;

/**
 * Transformer interface has to be implemented by every snapshot-public channel
 * transformer. This interface handles transformation of a event to a String
 * representation used in the channel. Implementation should not be state-full.
 *
 */
public interface ITransformer {

	/**
	 * Starts compilation and creates session for particular event column format
	 *
	 * @param ctx execution context
	 * @param getEventFormat mapping from entity ID to event format
	 * @return compiled runtime
	 * @throws NmeConfigException when config error occur
	 */
	ITransformerRuntime createRuntime(INmeConfigContext ctx,
	                                  Function<NmeEntityId, INmeDataChangeEventFormat> getEventFormat) throws NmeConfigException;

	/**
	 * Result of compilation; it can create several sessions, one for each execution context.
	 */
	interface ITransformerRuntime {

		/**
		 * Creates new instance of evaluator for particular execution context.
		 *
		 * @param ctx data execution context (contains global variables)
		 * @return new instance of expression template evaluator
		 */
		ITransformerSession createSession(IExpressionExecutionContext ctx);

		/**
		 * Per-context evaluator that turns one event into the text the publisher sends; a null
		 * result means nothing is produced for that event.
		 */
		interface ITransformerSession {
			/**
			 * Evaluates transformation of EVENT to String which will be send by
			 * publisher.
			 *
			 * @param event data-change event
			 * @param ctx execution context
			 * @return transformation result from event to specific string
			 *         representation
			 * @throws NmeException when cannot evaluate transformation
			 */
			String evaluate(INmeDataChangeEventFormat.INmeDataChangeEvent event, IExpressionEvaluationContext ctx) throws NmeException;
		}
	}
}
