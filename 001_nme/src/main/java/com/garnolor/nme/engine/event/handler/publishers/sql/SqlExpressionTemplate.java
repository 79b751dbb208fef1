package com.garnolor.nme.engine.event.handler.publishers.sql;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.expressions.ExpressionMessages;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.io.jdbc.IJdbcIOStrategy;
import com.garnolor.dqc.io.jdbc.JdbcIOStrategyFactory;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat;
import com.garnolor.nme.core.model.NmeEntityId;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a generator of SQL queries. It enables to run certain SQL query for each event where values of
 * static and dynamic parameters can vary based on the event data.
 */
public class SqlExpressionTemplate {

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

	/**
	 * @return the entity
	 */
	public NmeEntityId getEntity() {
		return entity;
	}

	/**
	 * @param entity to set
	 */
	public void setEntity(NmeEntityId entity) {
		this.entity = entity;
	}

	/**
	 * Starts compilation and creates session for particular event column format
	 *
	 * @param ctx execution context
	 * @param format column format of default version of event to compile expressions for
	 * @return runtime used to create compiled instances
	 * @throws NmeConfigException when config error occurred
	 */
	public SqlExpressionTemplateRuntime createRuntime(INmeConfigContext ctx, INmeDataChangeEventFormat format) throws NmeConfigException {
		// Expressions are compiled against the event format's source provider, so column
		// references resolve to that format's columns. Unlike the transformer, nothing here checks
		// begin, end or template, so a null template fails on its length and an empty begin mark
		// never advances the scan.
		IGeneralExpressionCompiler compiler = GeneralExpressionCompiler.createCompiler(format.createSourceProvider());

		List<IGeneralExpression> variables = new ArrayList<>();
		// Each expression becomes one '?' placeholder, so the query is never longer than the
		// template; for example "call p(${a}, ${b})" becomes "call p(?, ?)" with two variables.
		StringBuilder tokens = new StringBuilder(template.length());

		int first = 0;
		while (true) {
			// The scan goes left to right; text that holds no begin mark is copied as is,
			// including a stray end mark.
			int second = template.indexOf(begin, first);
			if (second == -1) {
				tokens.append(template.substring(first));
				// Variables stay in template order, which must match the order of the '?'
				// placeholders used when parameters are bound.
				return new SqlExpressionTemplateRuntime(tokens.toString(), variables.toArray(new IGeneralExpression[variables.size()]));
			}

			// text following last expression
			tokens.append(template.substring(first, second));

			first = second + begin.length(); // beginning of compiled expression - behind its begin mark
			// The first end mark after the begin mark closes the expression, so an expression
			// cannot itself contain the end mark and nested marks are not supported.
			second = template.indexOf(end, first); // search the very close end mark
			if (second == -1) {
				// no matching end mark found for current expression start
				throw new NmeConfigException(ctx, "End of expression mark matching the start at position" + (first - begin.length()) + " not found.");
			}

			// try to compile the very expression
			try {
				// The placeholder is appended before compiling; if compiling fails the whole build
				// is abandoned, so the query and the variables never get out of step.
				tokens.append('?');
				variables.add(compiler.compileWithException(template.substring(first, second)));
				first = second + end.length();
			} catch (ExpressionConfigException e) {
				String msg = ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs());
				throw new NmeConfigException(ctx, "The expression nested in template contains errors: " + msg);
			}
		}
	}

	/**
	 * Holds the query with placeholders and the compiled expressions, and is shared by every
	 * instance created from it.
	 */
	public class SqlExpressionTemplateRuntime {
		/** Template to evaluate by expression interpreter */
		private String query;

		/** Compiled expressions */
		private IGeneralExpression[] variables = null;

		private SqlExpressionTemplateRuntime(String query, IGeneralExpression[] variables) {
			this.variables = variables;
			this.query = query;
		}

		/**
		 * Creates new instance of evaluator for particular data source and execution context.
		 *
		 * @param ctx data execution context (contains global variables)
		 * @param dataSource dataSource connect to run the query in
		 * @return new instance of expression template evaluator
		 * @throws SQLException if building phase of instance fails
		 */
		public SqlExpressionTemplateInstance createInstance(IExpressionExecutionContext ctx, IDataSource dataSource)
				throws SQLException {
			return new SqlExpressionTemplateInstance(ctx, dataSource);
		}

		public class SqlExpressionTemplateInstance {

			/** Runtime expressions instances */
			private final IGeneralExpression.IGeneralExpressionInstance[] variables;

			/** I/O strategies for expressions */
			private final IJdbcIOStrategy[] strategies;

			/** Statement used for the operation */
			private final CallableStatement statement;

			/** Connection used for the operation */
			private final IConnection connection;

			/** Indicates, whether data were added to procedure and should be commited */
			private boolean hasData = false;

			/**
			 * Constructor
			 *
			 * @param ctx data execution context (contains global variables)
			 * @param dataSource data storage to persist to
			 * @throws SQLException when sql exception occurred
			 */
			private SqlExpressionTemplateInstance(IExpressionExecutionContext ctx, IDataSource dataSource) throws SQLException {
				// Expression instances and JDBC strategies are indexed alike, so index i maps to
				// parameter i + 1.
				variables = new IGeneralExpression.IGeneralExpressionInstance[SqlExpressionTemplateRuntime.this.variables.length];
				strategies = new IJdbcIOStrategy[SqlExpressionTemplateRuntime.this.variables.length];

				for (int i = 0; i < SqlExpressionTemplateRuntime.this.variables.length; i++) {
					variables[i] = SqlExpressionTemplateRuntime.this.variables[i].createInstance(ctx);
					strategies[i] = JdbcIOStrategyFactory.INSTANCE.getStrategy(SqlExpressionTemplateRuntime.this.variables[i].getType().toEnum());
				}

				// A transactional connection is used so that batched rows stay uncommitted until
				// commit() runs.
				connection = dataSource.getTransactionalConnection();
				statement = connection.prepareCall(SqlExpressionTemplateRuntime.this.query);
			}

			/**
			 * Adds new row to procedure queue for current parameters.
			 *
			 * @param data event data
			 * @param ctx execution context
			 * @throws SQLException when it's not possible to set new data into statement
			 */
			@SuppressWarnings("unchecked")
			public void add(IObject[] data, IExpressionEvaluationContext ctx) throws SQLException {
				for (int i = 0; i < variables.length; i++) {
					// JDBC parameter indexes are 1-based; each value is converted by the strategy
					// chosen for its expression type.
					statement.setObject(i + 1, strategies[i].toSqlType(variables[i].evaluate(data, ctx)));
				}
				// Rows are only queued here; nothing reaches the database until commit().
				statement.addBatch();
				hasData = true;
			}

			/**
			 * Flushes the queue of data to the database and commits the transaction.
			 */
			public void commit() throws SQLException {
				// Skipping an empty batch avoids an execute and a commit when no rows were added
				// since the last commit.
				if (hasData) {
					statement.executeBatch();
					connection.commitTransaction();

					hasData = false;
				}
			}

			/**
			 * Closes connection
			 */
			public void close() throws SQLException {
				// The statement is closed before the connection it belongs to. Uncommitted batched
				// rows are not executed here.
				try {
					statement.close();
				} finally {
					connection.close();
				}
			}
		}
	}
}
