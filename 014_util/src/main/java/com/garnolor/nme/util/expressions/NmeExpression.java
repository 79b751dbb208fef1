/*
 * Compiles expression text against one or more entity types and checks that the result can be
 * stored in a given column type. The constructor wraps each type in an EntityTypeObjectFormat,
 * registers it as a named source, compiles the text and resolves a result convertor. Compile
 * errors and incompatible result types become NmeConfigException. createInstance hands the formats
 * and convertor to NmeExpressionInstance, which expects its arguments in the same order as the
 * types passed here. getUsedColumns walks the compiled tree to report which columns each source
 * references.
 */
package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.dqc.expressions.ExpressionMessages;
import com.garnolor.dqc.expressions.compile.GeneralExpressionCompiler;
import com.garnolor.dqc.expressions.compile.IGeneralExpressionCompiler;
import com.garnolor.dqc.expressions.model.SimpleExpressionExecutionContext;
import com.garnolor.dqc.expressions.model.data.IObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSource;
import com.garnolor.dqc.expressions.model.data.SimpleObjectSourceProvider;
import com.garnolor.dqc.expressions.model.elements.ColumnValue;
import com.garnolor.dqc.expressions.model.util.ExpressionConfigException;
import com.garnolor.dqc.expressions.model.util.IExpressionTreeVisitor;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Wrapper for an expression as seen from the engine perspective. The expression may only access entity type columns;
 * the result must be compatible with given return type. Each expression includes at least one {@link EntityTypeObjectFormat},
 * describing the source object the expression will have as evaluation context.
 */
public class NmeExpression {

	private final IGeneralExpression expression;
	private final EntityTypeObjectFormat[] formats;
	private final String[] sourceNames;
	private final Function<Object, Object> convertorExpressionToEntityType;

	public NmeExpression(String expression, INmeEntityBase format, EntityColumnType resultType, INmeConfigContext ctx) throws NmeConfigException {
		// Single-source form: the only source is named null, and its columns can be requested with
		// getUsedColumns(0).
		this(expression, new INmeEntityBase[] { format }, new String[] { null }, resultType, ctx);
	}

	public NmeExpression(String expression, INmeEntityBase[] types, String[] sourceNames, EntityColumnType resultType, INmeConfigContext ctx) throws NmeConfigException {
		// Types and names are paired by index, and that index is also the argument position in
		// NmeExpressionInstance.evaluate.
		AssertUtil.assertTrue(types.length == sourceNames.length, "Unequal size of source type and name arrays");
		NmeConfigUtil.assertNotNull(resultType, "Expression resultType must be specified", ctx);
		// Cloned so that later changes to the caller's array cannot rename the sources of the
		// compiled expression.
		this.sourceNames = sourceNames.clone();
		this.formats = new EntityTypeObjectFormat[types.length];
		for (int i = 0; i < types.length; i++) {
			formats[i] = new EntityTypeObjectFormat(types[i]);
		}
		List<IObjectSource> sources = new ArrayList<>();
		for (int i = 0; i < sourceNames.length; i++) {
			sources.add(new SimpleObjectSource(formats[i], sourceNames[i]));
		}
		IGeneralExpressionCompiler comp = GeneralExpressionCompiler.createCompiler(new SimpleObjectSourceProvider(sources
				.toArray(new IObjectSource[0])));
		try {
			// The compiler is given the expression type derived from resultType; for a LONG_INT
			// column, that type is LONG.
			this.expression = comp.compileWithException(expression, EntityTypeObjectFormat.toDataType(resultType).toEnum());
		} catch (ExpressionConfigException e) {
			throw new NmeConfigException(ctx, ExpressionMessages.getFormattedMessage(e.getKey(), e.getArgs()));
		}
		// The compiled type can still differ from the requested one; e.g. a BOOLEAN expression for
		// an INTEGER column gets no convertor and is rejected here rather than at evaluation.
		convertorExpressionToEntityType = EntityTypeObjectFormat.getConvertor(this.expression.getType(), resultType);
		if (convertorExpressionToEntityType == null) {
			throw new NmeConfigException(ctx, "Return type '" + this.expression.getType() + "' of expression '"
					+ expression + "' is not compatible with expected type '" + resultType + "'.");
		}
	}

	public NmeExpressionInstance createInstance() {
		// Each call builds a fresh execution context, while the formats array and convertor are
		// shared with every instance.
		IGeneralExpression.IGeneralExpressionInstance inst = expression.createInstance(new SimpleExpressionExecutionContext());
		return new NmeExpressionInstance(inst, formats, convertorExpressionToEntityType);
	}

	/**
	 * Returns a copy of parameter names.
	 * 
	 * @return a copy of expected parameter names
	 */
	public String[] getParameterNames() {
		return sourceNames.clone();
	}

	/**
	 * Only the first source whose name equals paramName is used; an unknown name throws
	 * IllegalStateException.
	 */
	public Collection<String> getUsedColumns(String paramName) {
		for (int i = 0; i < sourceNames.length; i++) {
			if (ObjectUtils.objectsEqual(paramName, sourceNames[i])) {
				return getUsedColumns(i);
			}
		}
		throw new IllegalStateException("Source named '" + paramName + "' not found in the expression.");
	}

	public Collection<String> getUsedColumns(int paramIndex) {
		if (paramIndex < 0 || paramIndex >= sourceNames.length) {
			throw new IllegalArgumentException("request for columns of " + paramIndex + "th parameter, but only "
					+ sourceNames.length + " parameters exist.");
		}
		String sourceName = sourceNames[paramIndex];
		final Set<String> ret = new HashSet<String>();
		// Visits every node in pre-order and records each ColumnValue whose source identification
		// name matches. The set drops repeats, so a column referenced twice appears once.
		expression.acceptVisitor(new IExpressionTreeVisitor() {

			@Override
			public void visitPreorder(IGeneralExpression expression) {
				if (expression instanceof ColumnValue) {
					ColumnValue cv = (ColumnValue) expression;
					String cvSrc = cv.getDataSource().getSourceIdentificationName();
					if (ObjectUtils.objectsEqual(cvSrc, sourceName)) {
						ret.add(cv.getColumnName());
					}
				}
			}

			// Columns are gathered in pre-order only, so the post-order step has nothing to do.
			@Override
			public void visitPostorder(IGeneralExpression expression) {
			}
		});
		return ret;
	}

	/**
	 * Used columns of given source, not including pseudocolumns.
	 */
	public Collection<String> getUsedDataColumns(int paramIndex) {
		return filterDataColumns(getUsedColumns(paramIndex));
	}

	/**
	 * Drops names with the eng_ prefix; e.g. {name, eng_active} gives [name].
	 */
	private Collection<String> filterDataColumns(Collection<String> usedColumns) {
		List<String> ret = new ArrayList<>();
		for (String col : usedColumns) {
			if (!col.startsWith("eng_")) {
				ret.add(col);
			}
		}
		return ret;
	}

	/**
	 * Used columns of given source, not including pseudocolumns.
	 */
	public Collection<String> getUsedDataColumns(String paramName) {
		return filterDataColumns(getUsedColumns(paramName));
	}

}
