package com.garnolor.nme.dqc.steps.remote.to;

import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.nme.core.mda.api.filter.StorageExpressionOperator;

/**
 * Row filter condition of a remote read: column name, operator (EQ when not set) and the expression
 * of the compared value.
 */
public class ConditionColumnDef {

	/**
	 * Shared zero-length array; it has no elements that anyone could change.
	 */
	public static final ConditionColumnDef[] EMPTY = new ConditionColumnDef[0];

	private String name;
	/**
	 * No default here, unlike SortColumnDef's type; the class comment gives EQ as the meaning of
	 * unset.
	 */
	private StorageExpressionOperator operator;
	private ExpressionWrapper expression;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public StorageExpressionOperator getOperator() {
		return operator;
	}

	public void setOperator(StorageExpressionOperator operator) {
		this.operator = operator;
	}

	public ExpressionWrapper getExpression() {
		return expression;
	}

	public void setExpression(ExpressionWrapper expression) {
		this.expression = expression;
	}
}
