package com.garnolor.nme.util.expressions;

import com.garnolor.dqc.commons.util.reflect.ReflectionUtil;
import com.garnolor.dqc.expressions.model.data.IObject;
import com.garnolor.dqc.expressions.model.data.IObjectFormat;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;

import java.util.Map;

/**
 * Implementation of object for MVL and expression handling for maps.
 * Data is stored in a map keyed by column name; Objects are given to expressions as input objects
 * and the expression accesses the map values by column name.
 */
public class NmeMapRecordExpressionObject implements INmeEntityExpressionObject {
	
	/**
	 * Same key as COL_ENG_ORIGIN; the origin entry may hold an INmeOriginId or its name.
	 */
	public static final String KEY_ORIGIN_ID = "eng_origin";
	
	private final EntityTypeObjectFormat fmt;
	private final Map<String, Object> data;

	public NmeMapRecordExpressionObject(Map<String, Object> data, EntityTypeObjectFormat fmt) {
		this.data = data;
		this.fmt = fmt;
	}
	
	@Override
	public Object getValue(String columnName) {
		// Normal columns are read as stored, so Long values are widened only by SimpleBinding.
		if (columnName.startsWith("eng_")) {
			return getEngColumnValue(columnName);
		}
		return data.get(columnName);
	}
	
	private Object getEngColumnValue(String columnName) {
		Object simpleVal = data.get(columnName);
		// A stored simple value, such as an origin name String, wins over derivation; INmeOriginId
		// is not simple and falls through to lookup.
		if ((simpleVal!=null) && ReflectionUtil.isSimple(simpleVal.getClass())) {
			// treat the pseudocolumn as a simple attribute if the data set contains it and it is
			// a properly typed value
			return simpleVal;
		}
		// eng_active is never derived, so without an entry in the map it throws.
		if (columnName.equals(KEY_ORIGIN_ID)) {
			return getOriginObject().getName();
		} else if (columnName.equals(EntityTypeObjectFormat.COL_ENG_SOURCE)) {
			return getOriginObject().getSystem().getName();
		}
		throw new IllegalStateException("Unimplemented expression pseudocolumn: " + columnName);
	}
	
	private INmeOriginId getOriginObject() {
		// Only instance entity types can resolve origin names; any other type fails here.
		if (!(fmt.getType() instanceof INmeInstanceEntity)) {
			throw new IllegalStateException("cannot locate origin on non-instance record.");
		}
		Object o = data.get(KEY_ORIGIN_ID);
		if (o instanceof INmeOriginId) {
			return  (INmeOriginId) o;
		}
		else if (o instanceof String) {
			String name = (String) o;
			INmeOriginId or = ((INmeInstanceEntity)fmt.getType()).getOriginIdByName(name);
			if (or==null) {
				throw new IllegalStateException("Invalid record origin: " + name);
			}
			return or;
		}
		// This looks up the same key again, since KEY_ORIGIN_ID equals COL_ENG_ORIGIN, so it finds
		// nothing new.
		o = data.get(EntityTypeObjectFormat.COL_ENG_ORIGIN);
		if (o instanceof String) {
			String name = (String) o;
			INmeOriginId or = ((INmeInstanceEntity)fmt.getType()).getOriginIdByName(name);
			if (or==null) {
				throw new IllegalStateException("Invalid record origin: " + name);
			}
			return or;
		}
		throw new IllegalStateException("Unable to determine map record origin.");
	}
	

	public IObject createCopy() {
		// The copy shares the same map, so changes to the map are visible through both objects.
		return new NmeMapRecordExpressionObject(this.data, this.fmt);
	}

	public IObjectFormat getRecordFormat() {
		return fmt;
	}


}
