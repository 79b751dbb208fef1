/*
 * Describes where a column's value comes from: a relationship name, an expression, a column name,
 * an aggregation config and a filter expression. Every field starts null. Nothing here checks
 * which combination is set, so the code reading the bean decides which properties apply.
 */
package com.garnolor.nme.internal.engine.model.beans;

import com.garnolor.nme.engine.model.INmeValueAggregationConfig;

/**
 * Bean s definici zdroje hodnoty.
 */
public class ValueSourceBean {

	private String relationshipName;

	private String expression;

	private String columnName;

	/**
	 * The aggregation is held as a config object rather than a name and stays null when not
	 * configured.
	 */
	private INmeValueAggregationConfig aggregation;

	private String filterExpression;

	public String getRelationshipName() {
		return relationshipName;
	}

	public String getExpression() {
		return expression;
	}

	public String getColumnName() {
		return columnName;
	}

	public INmeValueAggregationConfig getAggregation() {
		return aggregation;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setAggregation(INmeValueAggregationConfig aggregation) {
		this.aggregation = aggregation;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

}
