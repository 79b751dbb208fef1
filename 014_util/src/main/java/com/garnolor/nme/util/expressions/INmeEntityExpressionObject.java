/*
 * Record wrapper from which expression bindings read column values by name.
 */
package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.expressions.model.data.IObject;

public interface INmeEntityExpressionObject extends IObject {

	public Object getValue(String columnName);
}
