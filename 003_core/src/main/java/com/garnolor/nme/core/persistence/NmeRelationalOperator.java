package com.garnolor.nme.core.persistence;

/**
 * Comparison of a column with a value; the text is the SQL operator. The IS_* operators take no
 * value.
 */
public enum NmeRelationalOperator {

	EQ("=", true),
	NE("<>", true),
	LT("<", true),
	LE("<=", true),
	GT(">", true),
	GE(">=", true),
	LIKE("LIKE", true),
	NOT_LIKE("NOT LIKE", true),
	/**
	 * The IS_* operators take no value: hasValue is false, and the text is complete on its own.
	 */
	IS_NULL("IS NULL", false),
	IS_NOT_NULL("IS NOT NULL", false);

	private final String operatorText;
	private final boolean hasValue;

	/**
	 * hasValue tells callers whether a value must follow operatorText.
	 */
	private NmeRelationalOperator(String operatorText, boolean hasValue) {
		this.operatorText = operatorText;
		this.hasValue = hasValue;
	}

	public String getOperatorText() {
		return operatorText;
	}

	/**
	 * Whether the operator is followed by a value (false for IS_NULL and IS_NOT_NULL).
	 */
	public boolean hasValue() {
		return hasValue;
	}
}
