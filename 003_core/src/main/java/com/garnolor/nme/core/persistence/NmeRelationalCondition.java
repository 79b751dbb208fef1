/*
 * Immutable condition that pairs a relational operator with a comparison value and a
 * case-sensitivity flag.
 */
package com.garnolor.nme.core.persistence;

public class NmeRelationalCondition {

	private final NmeRelationalOperator operator;
	private final Object value;
	private final boolean caseSensitive;

	/**
	 * The two-argument form makes the comparison case sensitive.
	 */
	public NmeRelationalCondition(NmeRelationalOperator operator, Object value) {
		this(operator, value, true);
	}

	public NmeRelationalCondition(NmeRelationalOperator operator, Object value, boolean caseSensitive) {
		this.operator = operator;
		this.value = value;
		this.caseSensitive = caseSensitive;
	}

	public NmeRelationalOperator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

}
