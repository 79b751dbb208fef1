/*
 * Evaluates one compiled expression against engine records. evaluate wraps each argument in the
 * record expression object that fits its runtime type and pairs it with the format at the same
 * position. It then runs the compiled instance and converts the result to the entity column type
 * chosen by NmeExpression.
 */
package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.expressions.model.util.IExpressionEvaluationContext;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.model.op.INmeExpressionInstance;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.Map;
import java.util.function.Function;

/**
 * Implementation of Expression instance for MVL transformation
 */
public class NmeExpressionInstance implements INmeExpressionInstance {

	private final IGeneralExpression.IGeneralExpressionInstance inst;
	private final EntityTypeObjectFormat[] formats;
	private final Function<Object, Object> convertorExpressionToEntityType;
	
	NmeExpressionInstance(IGeneralExpression.IGeneralExpressionInstance inst, EntityTypeObjectFormat[] formats,
			Function<Object, Object> convertorExpressionToEntityType) {
		this.inst = inst;
		this.formats = formats;
		this.convertorExpressionToEntityType = convertorExpressionToEntityType;
	}

	public Object evaluate(Object ... args) {
		// The argument count must equal the number of sources given to NmeExpression, and position
		// i is read with formats[i].
		AssertUtil.assertTrue(formats.length==args.length,  "Invalid number of arguments for the expression call");
		INmeEntityExpressionObject[] objArgs = new INmeEntityExpressionObject[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			EntityTypeObjectFormat fmt = formats[i];
			// Null arguments are rejected before wrapping, so the expression never sees a missing
			// source.
			if (arg==null) {
				throw new IllegalStateException("null argument at position " + +i);
			}
			// The checks run in this order, so an argument that implements both record interfaces
			// is wrapped as a batch record. Anything that is none of the three types throws.
			if (arg instanceof INmeBatchRecordBase) {
				INmeBatchRecordBase rec = (INmeBatchRecordBase) arg;
				objArgs[i] = new NmeBatchRecordExpressionObject(rec, fmt);
			} else if (arg instanceof INmeRecordBase) {
				INmeRecordBase rec = (INmeRecordBase) arg;
				objArgs[i] = new NmeOnlineRecordExpressionObject(rec, fmt);
			} else if (arg instanceof Map<?,?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) arg;
				objArgs[i] = new NmeMapRecordExpressionObject(map, fmt);
			} else {
				throw new IllegalStateException("cannot convert " + arg.getClass().getName() + " to an expression source");
			}
		}
		Object result = inst.evaluate(objArgs, IExpressionEvaluationContext.EMPTY);
		// The convertor maps a null result to null; a BigInteger 3 for a LONG_INT column becomes
		// 3L.
		return convertorExpressionToEntityType.apply(result);
	}

	
}
