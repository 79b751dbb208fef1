/*
 * Describes one entity type to the expression engine as a set of named, typed attributes and reads
 * those attributes from wrapped records. The constructor builds an attribute map from the entity's
 * columns plus the engine pseudocolumns. createBinding and getColumnByName answer lookups from
 * that map, and SimpleBinding reads values through INmeEntityExpressionObject.getValue. The static
 * toDataType and getConvertor methods translate between entity column types and expression types
 * in both directions. NmeExpression uses them to pick the type it compiles for and to convert
 * results back.
 */
package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.expressions.access.IObjectAttributeAccessor;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.Function;

/**
 * Utility class to define a binding between an expression and a given entity type. The constructor arguments must be a type of entity
 * this instance will be supposed to use as an expression value.
 */
public class EntityTypeObjectFormat implements IObjectFormat {
	
	/**
	 * Pseudocolumn names; the record expression objects compare column names against these to
	 * answer eng_ lookups, so changing one here changes what those classes recognise.
	 */
	public static final String COL_ENG_ACTIVE = "eng_active";
	public static final String COL_ENG_ORIGIN = "eng_origin";
	public static final String COL_ENG_SOURCE = "eng_source_system";
	
	private final INmeEntityBase type;
	/**
	 * Built once in the constructor and only read afterwards; it holds one entry per entity column
	 * plus either one or three pseudocolumns.
	 */
	private final CaseInsensitiveKeyMap<ObjectAttributeInfo> attrributeMap;
	
	public EntityTypeObjectFormat(INmeEntityBase type) {
		this.type = type;
		this.attrributeMap = buildAttrMap(type);
	}
	
	/**
	 * Pseudocolumns are put after the entity columns, so an entity column with the same name as a
	 * pseudocolumn is replaced by the pseudocolumn entry.
	 */
	private CaseInsensitiveKeyMap<ObjectAttributeInfo> buildAttrMap(INmeEntityBase entityType) {
		CaseInsensitiveKeyMap<ObjectAttributeInfo> ret = new CaseInsensitiveKeyMap<>();
		for (INmeColumnBase col : entityType.getColumns()) {
			String name = col.getName();
			RuntimeDataType dataType = toDataType(col.getType());
			ret.put(name, new ObjectAttributeInfo(name,  dataType));
		}
		
		// engine pseudocolumns
		ret.put(COL_ENG_ACTIVE, new ObjectAttributeInfo(COL_ENG_ACTIVE, RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN)));
		// Origin and source system exist only for instance entities; the record objects likewise
		// resolve them only for instance records.
		if (entityType instanceof INmeInstanceEntity) {
			ret.put(COL_ENG_ORIGIN, new ObjectAttributeInfo(COL_ENG_ORIGIN, RuntimeDataType.valueOf(DataTypeEnum.STRING)));
			ret.put(COL_ENG_SOURCE, new ObjectAttributeInfo(COL_ENG_SOURCE, RuntimeDataType.valueOf(DataTypeEnum.STRING)));
		}
		
		return ret;
	}

	/**
	 * Expression data type corresponding to a given Entity type.
	 * 
	 * @param type entity column type
	 * @return expression data type
	 */
	public static RuntimeDataType toDataType(EntityColumnType type) {
		// A null type makes the switch throw NullPointerException; enum values without a case
		// throw IllegalStateException.
		switch (type) {
		case BOOLEAN: return RuntimeDataType.valueOf(DataTypeEnum.BOOLEAN);
		case DATETIME: return RuntimeDataType.valueOf(DataTypeEnum.DATETIME);
		case DAY: return RuntimeDataType.valueOf(DataTypeEnum.DAY);
		case FLOAT: return RuntimeDataType.valueOf(DataTypeEnum.FLOAT);
		case INTEGER: return RuntimeDataType.valueOf(DataTypeEnum.INTEGER);
		case LONG: return RuntimeDataType.valueOf(DataTypeEnum.LONG);
		// LONG_INT columns are exposed to expressions as LONG, and getConvertor turns a LONG
		// result back into a long for such columns.
		case LONG_INT: return RuntimeDataType.valueOf(DataTypeEnum.LONG);
		case STRING: return RuntimeDataType.valueOf(DataTypeEnum.STRING);
		default: throw new IllegalStateException("Unsupported type in ECT -> DataType mapping: " + type);
		}
	}
	
	/**
	 * Returns null when the types are incompatible. Otherwise it returns a function that passes
	 * null through unchanged and calls the type-specific convertor only for non-null values; e.g.
	 * a null LONG result for a LONG_INT column gives null instead of failing the BigInteger cast.
	 */
	public static Function<Object, Object> getConvertor(RuntimeDataType fromType, EntityColumnType toType) {
		Function<Object, Object> convertor = getConvertorExpectingNotNullArgument(fromType, toType);
		return (convertor == null)  ?  null : (v) -> (v == null) ? null : convertor.apply(v); 
	}
	
	/**
	 * A type pair with no match returns null; for example, a LONG expression result for a
	 * STRING column returns null.
	 */
	private static Function<Object, Object> getConvertorExpectingNotNullArgument(RuntimeDataType fromType, EntityColumnType toType) {
		// The outer case is chosen by the expression type; inside it, only the matching column
		// type gets an identity function.
		switch (fromType.toEnum()) {
		case BOOLEAN: 
			switch (toType) {
			case BOOLEAN: return (v) -> v;
			default: return null;
			}
		case DATETIME: 
			switch (toType) {
			case DATETIME: return (v) -> v;
			default: return null;
			}
		case DAY: 
			switch (toType) {
			case DAY: return (v) -> v;
			default: return null;
			}
		case FLOAT: 
			switch (toType) {
			case FLOAT: return (v) -> v;
			default: return null;
			}
		case INTEGER: 
			switch (toType) {
			case INTEGER: return (v) -> v;
			default: return null;
			}
		case LONG: 
			switch (toType) {
			case LONG: return (v) -> v;
			// Expects a BigInteger, which matches how SimpleBinding.get hands Long values to
			// expressions; longValue keeps the low 64 bits, so BigInteger 7 becomes 7L.
			case LONG_INT: return (v) -> ((BigInteger)v).longValue();
			default: return null;
			}
		case STRING: 
			switch (toType) {
			case STRING: return (v) -> v;
			// This break leaves only the inner switch; execution then falls into the outer default
			// and reaches return null.
			default: break;
			}
		default: break;
		}
		
		// no convertor, can't decide the types as compatible 
		return null; 
	}
	
	@Override
	public IObjectAttributeAccessor createBinding(String columnName) {
		// An unknown column name yields null rather than an exception.
		ObjectAttributeInfo oinfo = attrributeMap.get(columnName);
		if (oinfo==null) {
			return null;
		}
		return new SimpleBinding(oinfo);
	}
	
	/**
	 * Accessor bound to one column name; it keeps only the name and resolves the value on each get
	 * from whichever record object it is given.
	 */
	public static class SimpleBinding implements IObjectAttributeAccessor {
		
		private final String colName;

		SimpleBinding(ObjectAttributeInfo oinfo) {
			this.colName = oinfo.getName();
		}
		
		@Override
		public Object get(IObject object) {
			// The object must be one of the INmeEntityExpressionObject wrappers; any other IObject
			// fails with ClassCastException.
			INmeEntityExpressionObject obj = (INmeEntityExpressionObject)object;
			Object value = obj.getValue(colName);
			
			// Long values are handed to the expression as BigInteger
			if (value instanceof Long) {
				// For example, a Long 42 from a record becomes BigInteger 42; Integer, String and
				// other values are returned unchanged.
				return BigInteger.valueOf((Long) value);
			}
			else {
				return value;
			}
		}

		@Override
		public void set(IObject obj, Object argValue) {
			// values of engine objects are read-only
			throw new UnsupportedOperationException("Setting values of NME objects is not supported.");
		}
		
	}
	
	@Override
	public ObjectAttributeInfo getColumnByName(String name) {
		return attrributeMap.get(name);
	}

	@Override
	public ObjectAttributeInfo[] getColumns() {
		Collection<ObjectAttributeInfo> values = attrributeMap.values();
		return values.toArray(new ObjectAttributeInfo[0]);
	}

	/**
	 * The returned object reads null for every data column until its map is filled; pseudocolumns
	 * follow NmeMapRecordExpressionObject's own lookup rules.
	 */
	@Override
	public IObject createNewObject() {
		// create an object backed by an empty map
		return new NmeMapRecordExpressionObject(new HashMap<String, Object>(), this);
	}

	/**
	 * NmeMapRecordExpressionObject reads this type to check for an instance entity and to resolve
	 * origins by name.
	 */
	public INmeEntityBase getType() {
		return type;
	}

}
