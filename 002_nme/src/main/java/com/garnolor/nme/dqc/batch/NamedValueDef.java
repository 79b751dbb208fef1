package com.garnolor.nme.dqc.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A name with a value template, as plan path variables and parameters are configured.
 *
 */
public abstract class NamedValueDef
{
	private String name;

	private String value;

	/**
	 * Collects the definitions by name; a definition without name or value, or a name defined twice,
	 * is a configuration error naming the plan.
	 */
	static Map<String,String> asMap(NamedValueDef[] defs, String kind, String planFileName, INmeConfigContext ctx) throws NmeConfigException
	{
		// HashMap, so the order of the definitions is not kept.
		Map<String,String> ret = new HashMap<String,String>();
		// A null array throws NullPointerException here rather than a configuration error.
		for (NamedValueDef def: defs)
		{
			// Checked in order: name, then value, then repeat. An empty name fails, but an empty
			// value passes, because only null is rejected.
			NmeConfigUtil.assertNotEmpty(def.getName(), kind + " of plan " + planFileName + " has no name", ctx);
			NmeConfigUtil.assertNotNull(def.getValue(), kind + " '" + def.getName() + "' of plan " + planFileName + " has no value", ctx);
			// A repeated name is an error, not an overwrite, so neither definition silently wins.
			NmeConfigUtil.assertTrue(!ret.containsKey(def.getName()), kind + " '" + def.getName() + "' of plan " + planFileName + " is defined twice", ctx);
			ret.put(def.getName(), def.getValue());
		}
		return ret;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value)
	{
		this.value = value;
	}
}
