package com.garnolor.nme.engine.event.handler.publishers.transformers;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.expressions.ExpressionMessages;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.engine.event.DataChangeEventFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Represents a template where expressions can be included. Expressions are enclosed by special characters that
 * can be specified. The value of the whole template is given by string concatenation of its compiled expressions.
 *
 */
public class ExpressionTemplateTransformer implements ISingleEntityTransformer {

	/** Default string preceding an expression */
	public static final String INNER_EXPRESSION_BEGIN_DEFAULT = "${";
	/** Default string following an expression */
	public static final String INNER_EXPRESSION_END_DEFAULT = "}";

	/** String defining beginning of expression block */
	private String begin = INNER_EXPRESSION_BEGIN_DEFAULT;

	/** String defining end of expression block */
	private String end = INNER_EXPRESSION_END_DEFAULT;

	/** Template to evaluate by expression interpreter */
	private String template;

	/**
	 * The event format of which will be used to compile expressions.
	 */
	private NmeEntityId entity;

	/**
	 * @return the begin
	 */
	public String getBegin() {
		return begin;
	}

	/**
	 * @param begin to set
	 */
	public void setBegin(String begin) {
		this.begin = begin;
	}

	/**
	 * @return the end
	 */
	public String getEnd() {
		return end;
	}

	/**
	 * @param end to set
	 */
	public void setEnd(String end) {
		this.end = end;
	}

	/**
	 * @return the template
	 */
	public String getTemplate() {
		return template;
	}

	/**
	 * @param template to set
	 */
	public void setTemplate(String template) {
		this.template = template;
	}

	/* (non-Javadoc)
	 * @see com.garnolor.nme.engine.event.handler.publishers.transformers.ISingleEntityTransformer#getEntity()
	 */
	@Override
	public NmeEntityId getEntity() {
		return entity;
	}

	/**
	 * @param entity to set
	 */
	public void setEntity(NmeEntityId entity) {
		this.entity = entity;
	}

	@Override
	public ExpressionTemplateTransformerRuntime createRuntime(INmeConfigContext ctx, Function<NmeEntityId, INmeDataChangeEventFormat> getEntityEventFormat) throws NmeConfigException {
		// Without an entity, expressions can only use the event's meta columns.
		if (entity == null) {
			return createRuntime(ctx);
		} else {
			entity.validate(ctx);

			INmeDataChangeEventFormat format = getEntityEventFormat.apply(entity);
			// A null format means the entity is unknown or has been filtered out earlier.
			if (format == null) {
				throw new NmeConfigException(ctx, "Unknown or unaccessible (earlier filtered) entity: " + entity.toString());
			}

			return createRuntime(ctx, format);
		}
	}

	/**
	 * Starts compilation and creates session for particular event column format
	 *
	 * @param ctx execution context
	 * @param format column format of default version of event to compile expressions for
	 * @return runtime used to create compiled instances
	 * @throws NmeConfigException when config error occurs
	 */
	private ExpressionTemplateTransformerRuntime createRuntime(INmeConfigContext ctx, INmeDataChangeEventFormat format) throws NmeConfigException {
		return createRuntime(ctx, GeneralExpressionCompiler.createCompiler(format.createSourceProvider()));
	}

	/**
	 * Starts compilation and creates session for meta columns of the event.
	 *
	 * @param ctx execution context
	 * @return runtime used to create compiled instances
	 * @throws NmeConfigException when config error occurs
	 */
	public ExpressionTemplateTransformerRuntime createRuntime(INmeConfigContext ctx) throws NmeConfigException {
		return createRuntime(ctx, GeneralExpressionCompiler.createCompiler(DataChangeEventFormat.createMetaSourceProvider()));
	}

	private ExpressionTemplateTransformerRuntime createRuntime(INmeConfigContext ctx, IGeneralExpressionCompiler compiler) throws NmeConfigException {
		// Empty or blank marks are rejected, since an empty begin mark would match at every
		// position and the scan would never advance.
		if (StringUtil.trimToNull(begin) == null) {
			throw new NmeConfigException(ctx, "String marking the beginning of an expression in template \"begin\" cannot be empty.");
		}
		if (StringUtil.trimToNull(end) == null) {
			throw new NmeConfigException(ctx, "String marking the end of an expression in template \"end\" cannot be empty.");
		}
		if (StringUtil.trimToNull(template) == null) {
			throw new NmeConfigException(ctx, "Template cannot be empty.");
		}

		// Tokens alternate between literal String parts and compiled expressions, always starting
		// and ending with a String that may be empty.
		List<Object> tokens = new ArrayList<>();
		int first = 0;
		while (true) {
			int second = template.indexOf(begin, first);
			if (second == -1) {
				tokens.add(template.substring(first));
				return new ExpressionTemplateTransformerRuntime(tokens.toArray());
			}

			// text following last expression
			tokens.add(template.substring(first, second));

			first = second + begin.length(); // beginning of compiled expression - behind its begin mark
			// The first end mark after the begin mark closes the expression, so nested or embedded
			// end marks are not supported.
			second = template.indexOf(end, first); // search the very close end mark
			if (second == -1) {
				// no matching end mark found for current expression start
				throw new NmeConfigException(ctx, "End of expression mark matching the start at position" + (first - begin.length()) + " not found.");
			}

			// try to compile the very expression
			try {
				// Each expression is compiled to STRING type so that its result can be
				// concatenated.
				tokens.add(compiler.compileWithException(template.substring(first, second), DataTypeEnum.STRING));
				first = second + end.length();
			} catch (ExpressionConfigException e) {
				String msg = ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs());
				throw new NmeConfigException(ctx, "The expression nested in template contains errors: " + msg);
			}
		}
	}

	public class ExpressionTemplateTransformerRuntime implements ISingleEntityTransformer.ISingleEntityTransformerRuntime {

		/** Template to evaluate by expression interpreter */
		private Object[] tokens = null;

		private ExpressionTemplateTransformerRuntime(Object[] tokens) {
			this.tokens = tokens;
		}

		@Override
		public ExpressionTemplateTransformerSession createSession(IExpressionExecutionContext ctx) {
			return new ExpressionTemplateTransformerSession(ctx);
		}


		/**
		 * Each session holds its own expression instances, bound to its own execution context,
		 * while constant tokens are shared.
		 */
		public class ExpressionTemplateTransformerSession implements ISingleEntityTransformerRuntime.ISingleEntityTransformerSession {

			/** Runtime expressions */
			private final Object[] tokens;

			private ExpressionTemplateTransformerSession(IExpressionExecutionContext ctx) {
				tokens = new Object[ExpressionTemplateTransformerRuntime.this.tokens.length];
				for (int i = 0; i < tokens.length; i++) {
					Object o = ExpressionTemplateTransformerRuntime.this.tokens[i];
					if (o instanceof String) {
						tokens[i] = o; // constant tokens
					} else if (o instanceof IGeneralExpression) {
						tokens[i] = ((IGeneralExpression) o).createInstance(ctx); // expressions instances
					}
				}
			}

			@Override
			public String evaluate(INmeDataChangeEventFormat.INmeDataChangeEvent event, IExpressionEvaluationContext ctx) {
				// An event of another entity yields null instead of being evaluated against
				// columns from the wrong format.
				if (entity != null && !(event.getEntityId().equals(entity))) {
					return null; // template can not access other event format than the specified one
				} else {
					// build the string from its tokens
					StringBuilder string = new StringBuilder();
					for (Object o: tokens) {
						if (o instanceof String) {
							string.append((String) o);
						} else if (o instanceof IGeneralExpression.IGeneralExpressionInstance) {
							// The cast holds because expressions were compiled as STRING. A null
							// result is appended as the text "null".
							string.append((String) ((IGeneralExpression.IGeneralExpressionInstance) o).evaluate(event.getData(), ctx));
						}
					}
					return string.toString();
				}
			}
		}
	}
}
