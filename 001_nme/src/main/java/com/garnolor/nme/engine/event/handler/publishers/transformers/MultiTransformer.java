/*
 * Routes each data-change event to the single-entity transformer configured for its entity. The
 * configured transformers are compiled once into a runtime map keyed by entity ID. Each session
 * then builds its own map of per-entity sessions from that runtime, all created with the same
 * execution context, and evaluate picks one by the event's entity ID. Events whose entity has no
 * transformer produce null.
 */
package com.garnolor.nme.engine.event.handler.publishers.transformers;

import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Transformer transforming event to payload as text
 *
 */
public class MultiTransformer implements ITransformer {

	/**
	 * Never null: the setter replaces null with an empty array, so the runtime loop needs no null
	 * check. An empty array yields a runtime whose sessions return null for every event.
	 */
	private ISingleEntityTransformer[] transformers = new ISingleEntityTransformer[0];

	/**
	 * @return the transformers
	 */
	public ISingleEntityTransformer[] getTransformers() {
		return transformers;
	}

	/**
	 * @param transformers to set
	 */
	public void setTransformers(ISingleEntityTransformer[] transformers) {
		this.transformers = transformers != null ? transformers : new ISingleEntityTransformer[0];
	}

	@Override
	public ITransformerRuntime createRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat) throws NmeConfigException {
		// All configured transformers are compiled in the runtime constructor, so their
		// configuration errors are thrown here and not at the first event.
		return new MultiTransformerRuntime(ctx, getEntityEventFormat);
	}

	private class MultiTransformerRuntime implements ITransformerRuntime {

		// for each event identified by its entity, one single-entity transformer can be configured
		private final Map<NmeEntityId, ISingleEntityTransformer.ISingleEntityTransformerRuntime> transformers;

		private MultiTransformerRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEventFormat) throws NmeConfigException {
			transformers = new HashMap<>(MultiTransformer.this.transformers.length);
			for (ISingleEntityTransformer t : MultiTransformer.this.transformers) {
				// The entity is the map key used for dispatch, so a transformer without one is a
				// configuration error.
				if (t.getEntity() == null) {
					throw new NmeConfigException(ctx, "The specification of entity is required for template in " + MultiTransformer.class.getSimpleName());
				}
				// If two transformers name equal entity IDs, put overwrites the earlier entry, so
				// the later one in the array wins.
				transformers.put(t.getEntity(), t.createRuntime(ctx, getEventFormat));
			}
		}

		@Override
		public ITransformerSession createSession(IExpressionExecutionContext ctx) {
			return new MultiTransformerSession(ctx);
		}

		private class MultiTransformerSession implements ITransformerSession {

			// for each event identified by its entity, one single-entity transformer can be configured
			private final Map<NmeEntityId, ISingleEntityTransformer.ISingleEntityTransformerRuntime.ISingleEntityTransformerSession> transformers;

			private MultiTransformerSession(IExpressionExecutionContext ctx) {
				// Calls createSession on each per-entity runtime, giving every multi-entity
				// session its own set of single-entity sessions.
				transformers = new HashMap<>(MultiTransformerRuntime.this.transformers.size());
				for (Map.Entry<NmeEntityId, ISingleEntityTransformer.ISingleEntityTransformerRuntime> entry : MultiTransformerRuntime.this.transformers.entrySet()) {
					transformers.put(entry.getKey(), entry.getValue().createSession(ctx));
				}
			}

			@Override
			public String evaluate(INmeDataChangeEventFormat.INmeDataChangeEvent event, IExpressionEvaluationContext ctx) throws NmeException {
				// Dispatch is by exact entity ID equality with the map keys built in the runtime.
				ISingleEntityTransformer.ISingleEntityTransformerRuntime.ISingleEntityTransformerSession s = transformers.get(event.getEntityId());
				if (s == null) {
					return null; // no transformer configured for given event, so nothing will be returned
				} else {
					return s.evaluate(event, ctx);
				}
			}
		}
	}
}
