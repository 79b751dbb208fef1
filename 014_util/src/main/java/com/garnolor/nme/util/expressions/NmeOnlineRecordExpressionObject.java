/*
 * Adapts an online record to the expression engine, serving its id, columns and eng_ pseudocolumns
 * through getValue in the same way the batch wrapper does for batch records.
 */
package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.math.BigInteger;

/**
 * Implementation of object for MVL transformation and expression handling for online records.
 * The object wraps an online record; expressions access its columns and the engine pseudocolumns by name.
 */
public class NmeOnlineRecordExpressionObject implements INmeEntityExpressionObject {
	
	private final INmeRecordBase rec;
	private final EntityTypeObjectFormat fmt;

	public NmeOnlineRecordExpressionObject(INmeRecordBase rec, EntityTypeObjectFormat fmt) {
		this.rec = rec;
		this.fmt = fmt;
	}
	
	@Override
	public Object getValue(String columnName) {
		// The id is passed to expressions as BigInteger, like Long column values in
		// SimpleBinding.get.
		if ("id".equals(columnName)) {
			return BigInteger.valueOf(rec.getId());
		} if (columnName.startsWith("eng_")) {
			return getEngColumnValue(columnName);
		} else {
			return rec.getValue(columnName);
		}
	}
	
	/**
	 * eng_active is answered for any record, while origin and source system need an
	 * INmeInstanceRecord. Every other case reaches the exception.
	 */
	private Object getEngColumnValue(String columnName) {
		if (columnName.equals(EntityTypeObjectFormat.COL_ENG_ACTIVE)) {
			return rec.isActive();
		} else if (rec instanceof INmeInstanceRecord) {
			INmeInstanceRecord br = (INmeInstanceRecord)rec;
			if (columnName.equals(EntityTypeObjectFormat.COL_ENG_ORIGIN)) {
				return br.getOriginId().getName();
			} else if (columnName.equals(EntityTypeObjectFormat.COL_ENG_SOURCE)) {
				return br.getOriginId().getSystem().getName();
			}
		}
		throw new IllegalStateException("Unimplemented expression pseudocolumn: " + columnName);
	}

	@Override
	public IObject createCopy() {
		// Wraps the same record, so the copy shares its live values.
		return new NmeOnlineRecordExpressionObject(rec, fmt);
	}

	@Override
	public IObjectFormat getRecordFormat() {
		return fmt;
	}

}
