package com.garnolor.nme.core.persistence;

import java.util.Collections;
import java.util.List;

/**
 * Condition given as SQL text, with a ? placeholder for each of its parameters, in order.
 */
public class NmeNativeCondition implements INmeSearchParameter {

	private final String sql;
	private final List<DbParameter> parameters;

	public NmeNativeCondition(String sql) {
		this(sql, null);
	}

	/**
	 * A null parameter list is taken as an empty one.
	 */
	public NmeNativeCondition(String sql, List<DbParameter> parameters) {
		this.sql = sql;
		// getParameters never returns null, so callers can iterate without a check.
		this.parameters = parameters == null ? Collections.<DbParameter>emptyList() : parameters;
	}

	public String getSql() {
		return sql;
	}

	public List<DbParameter> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		// The parentheses keep the SQL grouped when joined with AND or OR, for example "(d.age >
		// ?)".
		return "(" + sql + ")";
	}
}
