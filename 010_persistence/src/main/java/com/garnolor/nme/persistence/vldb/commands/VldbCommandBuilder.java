/*
 * Turns a command template with brace-delimited placeholder keys into SQL text. The constructor
 * parses the template once into an ordered array of tokens: literal text pieces plus shared
 * placeholder tokens, picked by key and by the binding flag. build replays those tokens against a
 * VldbCommandContext, and each token appends its part, so one builder serves many contexts. The
 * where placeholders either hand the search conditions to DbHelper.addWhereParameters (binding) or
 * write the values inline through createWhereQueryInternalReplace, and both paths then append the
 * optional visibility condition.
 */
package com.garnolor.nme.persistence.vldb.commands;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.DbParameter;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeNativeCondition;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.persistence.database.DbHelper;
import com.garnolor.nme.persistence.vldb.VldbVisibilityResolver;

import java.util.ArrayList;
import java.util.List;

public class VldbCommandBuilder {

	
	/**
	 * Each token writes its part of the command into sb and reads any per-call values from context
	 * only, so the parsed tokens can be shared between builds.
	 */
	private interface IVldbCommandToken {
		void append(StringBuilder sb, VldbCommandContext context);
	}
	
	/**
	 * Literal template text, appended unchanged whatever the context holds.
	 */
	private static class VldbCommandTokenText implements IVldbCommandToken {
		
		private final String text;
		
		public VldbCommandTokenText(String text) {
			this.text = text;
		}
		
		@Override
		public void append(StringBuilder sb, VldbCommandContext context) {
			sb.append(this.text);
		}
	}

	/**
	 * Filled once by parse, in template order; build appends them in exactly this order.
	 */
	private final IVldbCommandToken[] tokens;
	/**
	 * binding applies only to the where and inwhere placeholders. An unclosed brace throws
	 * NmeConfigException, and an unknown key throws IllegalArgumentException from getToken.
	 */
	public VldbCommandBuilder(String commandTemplate, boolean binding, INmeConfigContext ctx) throws NmeConfigException {
		this.tokens = parse(commandTemplate, binding, ctx);
	}
	

	
	/**
	 * Example: "SELECT {columns} FROM {data}{where}" parses to five tokens, the literal "SELECT ",
	 * columns, the literal " FROM ", data and where, and they are appended in that order.
	 */
	public String build(VldbCommandContext commandCtx) {
		StringBuilder sb = new StringBuilder();
		for (IVldbCommandToken token : this.tokens) {
			token.append(sb, commandCtx);
		}
		return sb.toString();		
	}	
	

	/**
	 * Maps placeholder keys to shared token instances; keys are matched case-sensitively, with no
	 * trimming.
	 */
	private static class VldbCommandTokenFactory {
		private static final String COLUMNS = "columns";
		private static final String DATA = "data";
		private static final String XDATA = "xdata";
		private static final String WHERE = "where";
		private static final String IN_WHERE = "inwhere";
		private static final String ORDER_BY = "order";
		private static final String INL_TABLE = "inlist";
		private static final String KEY_NAME = "keyName";
		
		/**
		 * A select column list set on the context takes precedence; otherwise the table's own
		 * select columns are used.
		 */
		private static final IVldbCommandToken TOKEN_COLUMNS = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				if (context.getSelectColumns() != null) {
					sb.append(context.getSelectColumns());
				} else {
					sb.append(context.getTable().getSelectColumns());
				}				
			}
		};
		
		private static final IVldbCommandToken TOKEN_DATA = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				sb.append(context.getTable().getFullName());
			}
		};
		
		private static final IVldbCommandToken TOKEN_XDATA = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				sb.append(context.getTable().getFullObsName());
			}
		};
		
		/**
		 * The four where tokens differ in two flags: the inwhere variants continue an existing
		 * WHERE with AND, and the REPLACE variants write the values inline instead of calling
		 * DbHelper.addWhereParameters.
		 */
		private static final IVldbCommandToken TOKEN_WHERE = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				createWhereQuery(sb, context, false, true);
			}
		};
		
		private static final IVldbCommandToken TOKEN_IN_WHERE = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				createWhereQuery(sb, context, true, true);
			}
		};
		
		private static final IVldbCommandToken TOKEN_WHERE_REPLACE = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				createWhereQuery(sb, context, false, false);
			}
		};
		
		private static final IVldbCommandToken TOKEN_IN_WHERE_REPLACE = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				createWhereQuery(sb, context, true, false);
			}
		};
		
		
		/**
		 * Appends nothing when no order is set, so a template can hold {order} whether or not the
		 * caller sorts.
		 */
		private static final IVldbCommandToken TOKEN_ORDER_BY = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				NmeOrderDefinition orderBy = context.getOrderBy();
				if (orderBy != null) {
					sb.append(" ORDER BY ").append(orderBy.getColumnName()).append(" ").append(orderBy.getSortType().getTypeText());
				}
			}
		};
		
		private static final IVldbCommandToken TOKEN_INL_TABLE = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				sb.append(context.getInLTable());
			}
		};
		
		private static final IVldbCommandToken TOKEN_KEY_NAME = new IVldbCommandToken() {
			
			@Override
			public void append(StringBuilder sb, VldbCommandContext context) {
				sb.append(context.getKeyName());
			}
		};
			
		
		private static IVldbCommandToken createTextToken(String token) {
			return new VldbCommandTokenText(token);
		}
		
		/**
		 * binding decides the variant only for where and inwhere; every other key maps to the same
		 * token either way.
		 */
		private static IVldbCommandToken getToken(String token, boolean binding) {
			if (COLUMNS.equals(token)) {
				return TOKEN_COLUMNS;
			} else if (DATA.equals(token)) {
				return TOKEN_DATA;
			} else if (XDATA.equals(token)) {
				return TOKEN_XDATA;
			} else if (WHERE.equals(token)) {
				if(binding) {
					return TOKEN_WHERE;
				} else {
					return TOKEN_WHERE_REPLACE;
				}

			} else if (IN_WHERE.equals(token)) {
				if(binding) {
					return TOKEN_IN_WHERE;
				} else {
					return TOKEN_IN_WHERE_REPLACE;
				}
			} else if (ORDER_BY.equals(token)) {
				return TOKEN_ORDER_BY;
			} else if (INL_TABLE.equals(token)) {
				return TOKEN_INL_TABLE;
			} else if (KEY_NAME.equals(token)) {
				return TOKEN_KEY_NAME;
			} else {
				throw new IllegalArgumentException("Unknown VldbCommand token type: " + token);
			}
		}
	}


	/**
	 * Example: with search parameters and a resolver, {where} gives " WHERE <conditions> AND
	 * (<visibility>)". With no parameters it gives " WHERE (<visibility>)", or " AND (...)" for
	 * {inwhere}, and nothing at all when there is also no resolver. After search conditions the
	 * visibility part is always joined with AND, because a WHERE or AND has already been written.
	 */
	private static void createWhereQuery(StringBuilder sb,
			VldbCommandContext context, boolean inWhereQuery, boolean binding) {
		NmeSearchParameters params = context.getSearch();

		if (params != null && params.count() > 0) {
			if (inWhereQuery) {
				sb.append(" AND ");
			} else {
				sb.append(" WHERE ");
			}
			if(binding) {
				DbHelper.addWhereParameters(params, sb);	
			} else {
				createWhereQueryInternalReplace(context,params, sb);
			}

			addVisibilityCondition(sb, context.getVisibilityResolver(), true);	
		} else {
			addVisibilityCondition(sb, context.getVisibilityResolver(), inWhereQuery);	
		}
	}

	/**
	 * The aliases "d" and "x" are handed to the resolver; "d." is the same prefix used for columns
	 * in the inline conditions.
	 */
	private static void addVisibilityCondition(StringBuilder sb,
			VldbVisibilityResolver visibilityResolver, boolean inWhereQuery) {
		if (visibilityResolver == null) {
			return;
		}
		
		if (inWhereQuery) {
			sb.append(" AND (");
		} else {
			sb.append(" WHERE (");
		}
		sb.append(visibilityResolver.getVisibilityCondition("d", "x"));
		sb.append(")");
	}

	/**
	 * Recursive. Siblings are joined with their own group's operator text, and a nested group is
	 * wrapped in parentheses so its operator does not mix with the outer one.
	 */
	private static void createWhereQueryInternalReplace(VldbCommandContext context, NmeSearchParameters params, StringBuilder sb) {
		boolean first = true;
		
		for (INmeSearchParameter param : params) {
			if (first) first = false;
			else {
				sb.append(" ").append(params.getOperator().getOperatorText()).append(" ");
			}

			if(param instanceof NmeSearchParameters) {
				sb.append("(");
				createWhereQueryInternalReplace(context, (NmeSearchParameters) param, sb);
				sb.append(")");
				continue;
			}
				
			if(param instanceof NmeNativeCondition) {

				NmeNativeCondition nativeCondition = (NmeNativeCondition) param;

				sb.append("(");
				// The limit -1 keeps trailing empty pieces, so the parts always number the "?"
				// count plus one. Example: "a = ? OR b = ?" splits into "a = ", " OR b = " and "",
				// and the i-th parameter is written after the i-th part. The loop expects one
				// parameter per "?".
				String[] split = nativeCondition.getSql().split("\\?", -1);
				List<DbParameter> parameters = nativeCondition.getParameters();
				for(int i=0;i < parameters.size();i++) {
					String part = split[i];
					sb.append(part);
					DbParameter parameter = parameters.get(i);
					DbHelper.appendParameterValue(sb, parameter.value, parameter.type);
				}
				// The text after the last placeholder, or the whole SQL when there are no
				// parameters.
				sb.append(split[parameters.size()]);
				sb.append(")");
				continue;
			}
			// Anything that is neither a group nor a native condition is treated as a single named
			// parameter.
			NmeSearchParameter realParam = (NmeSearchParameter) param;
			Object val = realParam.getValue();

			if (val instanceof NmeRelationalCondition) {
				NmeRelationalCondition rc = (NmeRelationalCondition) val;
				if (rc.isCaseSensitive()) {
					sb.append("d.").append(realParam.getName());
				} else {
					sb.append("UPPER(d.").append(realParam.getName()).append(")");
				}
				// The operator is written only for a non-null value. A null value becomes IS NULL
				// or IS NOT NULL instead, so EQ with null yields "d.name IS NULL", or
				// "UPPER(d.name) IS NULL" when case-insensitive.
				if (rc.getValue() != null) {
					sb.append(" ").append(rc.getOperator().getOperatorText()).append(" ");
				}
				
				val = rc.getValue();
				if (val == null) {
					if (rc.getOperator() == NmeRelationalOperator.EQ || rc.getOperator() == NmeRelationalOperator.IS_NULL) {
						sb.append(" IS NULL");
					} else if (rc.getOperator() == NmeRelationalOperator.NE || rc.getOperator() == NmeRelationalOperator.IS_NOT_NULL) {
						sb.append(" IS NOT NULL");
					} else {
						// Other operators cannot be compared against null.
						throw new IllegalArgumentException("Parametr " + realParam.getName() + " is null and operator is " + rc.getOperator());
					}
				} else {
					// LIKE values pass through DbHelper.replaceWildcards before being inlined; the
					// cast requires a String value.
					if (rc.getOperator()  == NmeRelationalOperator.LIKE) {
						val = DbHelper.replaceWildcards((String) val);
					}
					// The column type comes from the table and tells appendParameterValue how to
					// format the literal.
					EntityColumnType columnType = context.getTable().getColumnType(realParam.getName());
					// An operator without a value keeps only the column and operator text already
					// appended.
					if (rc.getOperator().hasValue()) {
						if(rc.isCaseSensitive()) {
							DbHelper.appendParameterValue(sb, val, columnType);
						} else {
							// In the case-insensitive form both sides are wrapped in UPPER,
							// matching the UPPER applied to the column above.
							sb.append("UPPER(");
							DbHelper.appendParameterValue(sb, val, columnType);
							sb.append(")");
						}
					}
				}
			} else {
				// A plain value means equality, and a null value becomes IS NULL.
				if (val == null) {
					sb.append("d.").append(realParam.getName());
					sb.append(" IS NULL");
				} else {
					sb.append("d.").append(realParam.getName());
					sb.append(" = ");
					EntityColumnType columnType = context.getTable().getColumnType(realParam.getName());
					DbHelper.appendParameterValue(sb, val, columnType);
				}
			}			
		}
	}


	/**
	 * Example: "a{}b{data}" yields the text "a", the literal "{", the text "b" and the data token.
	 * A "}" with no "{" before it stays literal text.
	 */
	private IVldbCommandToken[] parse(String template, Boolean binding, INmeConfigContext ctx) throws NmeConfigException {
		List<IVldbCommandToken> result = new ArrayList<IVldbCommandToken>();
		int pos = 0;
		while (true) {
			int start = template.indexOf('{', pos);
			if (start < 0) {
				// Trailing text is added only if some remains, so a template that ends with a
				// placeholder adds no empty token.
				if (pos < template.length()) {
					result.add(VldbCommandTokenFactory.createTextToken(template.substring(pos)));
				}
				break;
			}
			int end = template.indexOf('}', start + 1);
			if (end < 0) {
				throw new NmeConfigException(ctx, "'" + template + "' is not a valid command template");				
			}
			if (start > pos) {
				result.add(new VldbCommandTokenText(template.substring(pos, start)));
			}
			String key = template.substring(start + 1, end);
			// An empty key "{}" stands for a literal opening brace.
			if (key.length() == 0) {
				result.add(new VldbCommandTokenText("{"));
			} else {
				result.add(VldbCommandTokenFactory.getToken(key, binding));
			}

			pos = end + 1;
		}
		return result.toArray(new IVldbCommandToken[result.size()]);
	}
}
