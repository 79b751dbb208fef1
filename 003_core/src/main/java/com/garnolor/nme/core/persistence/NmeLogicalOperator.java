/*
 * AND or OR, each carrying the text that NmeSearchParameters.toString places between its
 * conditions.
 */
package com.garnolor.nme.core.persistence;

public enum NmeLogicalOperator {

	AND("AND"),
	OR("OR");

	private final String operatorText;

	private NmeLogicalOperator(String operatorText) {
		this.operatorText = operatorText;
	}

	public String getOperatorText() {
		return operatorText;
	}
}
