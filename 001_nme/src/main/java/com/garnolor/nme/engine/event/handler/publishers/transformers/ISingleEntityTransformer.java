/*
 * Narrows the generic transformer contract to transformers tied to one entity, and redeclares
 * createRuntime and createSession with single-entity return types so callers can keep these types
 * without casts.
 */
package com.garnolor.nme.engine.event.handler.publishers.transformers;

import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.function.Function;

public interface ISingleEntityTransformer extends ITransformer {

	/**
	 * May be null; the expression template transformer then compiles against event meta columns
	 * only, while MultiTransformer rejects a null entity.
	 */
	NmeEntityId getEntity();

	@Override
	ISingleEntityTransformerRuntime createRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat) throws NmeConfigException;

	interface ISingleEntityTransformerRuntime extends ITransformerRuntime {
		@Override
		ISingleEntityTransformerSession createSession(IExpressionExecutionContext ctx);

		interface ISingleEntityTransformerSession extends ITransformerSession {
		}
	}
}
