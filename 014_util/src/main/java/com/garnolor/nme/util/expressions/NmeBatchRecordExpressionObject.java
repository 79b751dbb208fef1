/*
 * Adapts a batch record to the expression engine. SimpleBinding reads the record's columns, its id
 * and the eng_ pseudocolumns by name through getValue.
 */
package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;

import java.math.BigInteger;

/**
 * Implementation of object for MVL transformation and expression handling for batch records.
 * The object wraps a batch record; expressions access its columns and the engine pseudocolumns by name.
 */
public class NmeBatchRecordExpressionObject implements INmeEntityExpressionObject {
	
	private final INmeBatchRecordBase rec;
	private final EntityTypeObjectFormat fmt;

	public NmeBatchRecordExpressionObject(INmeBatchRecordBase rec, EntityTypeObjectFormat fmt) {
		this.rec = rec;
		this.fmt = fmt;
	}
	
	@Override
	public Object getValue(String columnName) {
		// The id is returned as BigInteger, matching the Long-to-BigInteger conversion in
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
	 * eng_active is answered for every record, while eng_origin and eng_source_system need an
	 * instance record. Any other eng_ name, or either of those two on a non-instance record,
	 * throws.
	 */
	private Object getEngColumnValue(String columnName) {
		if (columnName.equals(EntityTypeObjectFormat.COL_ENG_ACTIVE)) {
			return rec.isActive();
		} else if (rec instanceof INmeBatchInstanceRecord) {
			INmeBatchInstanceRecord br = (INmeBatchInstanceRecord)rec;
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
		// The copy wraps the same record and format, so it sees the same live data rather than a
		// snapshot.
		return new NmeBatchRecordExpressionObject(rec, fmt);
	}

	@Override
	public IObjectFormat getRecordFormat() {
		return fmt;
	}

}
