/*
 * Filters records by a REST filter text of comma-separated column=value pairs, such as 'a=1,b=2'.
 * The constructor splits the text into pairs, and matches accepts a record only when every pair
 * holds, so the pairs combine as AND.
 */
package com.garnolor.nme.internal.engine.services.handlers;

import com.garnolor.dqc.commons.util.reflect.ObjectUtils;
import com.garnolor.nme.core.NmeClientErrorException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.ArrayList;
import java.util.Collection;

public class RestFilterExpression implements IFilterExpresion{
	
	private final Collection<Expression> expressions = new ArrayList<RestFilterExpression.Expression>();
	
	/**
	 * Splits first on ',' then on '='; for 'a=1' the column is 'a' and the value text '1'.
	 */
	public RestFilterExpression(String filtersExpression) {
		String[] filters = filtersExpression.split(",");
		for (String filter : filters) {
			String[] split = filter.split("=");
			expressions.add(new Expression(split[0], split[1]));
		}		
	}

	@Override
	public <T extends INmeRecordBase> Collection<T> applyTo(Collection<T> recs) {
		return null;
	}

	@Override
	public boolean matches(INmeRecordBase record) throws NmeException {
		// Stops at the first failing pair; an empty pair list would accept every record.
		for (Expression expression : expressions) {
			if (!passesTest(record, expression)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The value text is converted with the column's type before comparing, so '1' can equal a
	 * numeric column value. A column name unknown to the record's entity raises a client error
	 * instead of returning false.
	 */
	private boolean passesTest(INmeRecordBase record, Expression expression)
			throws NmeClientErrorException {
		INmeColumnBase col = record.getEntity().getColumnByName(
				expression.columnName);
		if (col == null) {
			throw new NmeClientErrorException("Column {0} does not exist",
					expression.columnName);
		} else {
			return ObjectUtils.objectsEqual(
					record.getValue(expression.columnName),
					col.getType().fromObject(expression.value));
		}
	}
	
	private class Expression {
		
		private String columnName;
		
		private String value;
		
		public Expression(String columnName, String value) {
			this.columnName = columnName;
			this.value = value;
		}
	}
	

}
