/*
 * Holds one configured export filter: a column name, a value string and an optional operator name.
 * getCondition converts the value through the column's type, and wraps it in an
 * NmeRelationalCondition when an operator is set. toString renders the condition for error
 * messages.
 */
package com.garnolor.nme.engine.batch.export;

import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;

public class ExportCondition {

	private String column;
	
	private String value;
	
	private String operator;

	
	/**
	 * @return the column
	 */
	public String getColumn() {
		return column;
	}

	/**
	 * @param column the column to set
	 */
	public void setColumn(String column) {
		this.column = column;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * @param operator the operator to set
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}


	/**
	 * With no operator, returns only the converted value. Otherwise the operator string must match
	 * an NmeRelationalOperator constant name exactly, since valueOf is case-sensitive, or a config
	 * error is thrown.
	 */
	public Object getCondition(INmeColumnBase col) throws NmeConfigException {
		if (operator == null) {
			return col.getType().fromObject(value);
		}
		
		NmeRelationalOperator op = null;
		try {
			op = NmeRelationalOperator.valueOf(operator);
		} catch (IllegalArgumentException e) {
			throw new NmeConfigException("", "Unknown relational operator " + operator);
		}

		return new NmeRelationalCondition(op, col.getType().fromObject(value));		
	}
	
	
	@Override
	public String toString() {
		// Uses the operator's own text when the name resolves; an unknown operator name is printed
		// raw, so the message still shows what was configured.
		if (operator == null) {
			return column + "=" + value;
		} else {
			try {
				NmeRelationalOperator op = NmeRelationalOperator.valueOf(operator);
				return column + op.getOperatorText() + value;
			} catch (IllegalArgumentException e) {
				return column + operator + value;
			}
		}
	}
}
