package com.garnolor.nme.dqc.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;

import java.util.Map;

/**
 * Definition of an additional parameter of a plan: the parameter name and the template of its value.
 *
 */
public class AdditionalParameterDef extends NamedValueDef
{
	/**
	 * The definitions by name, checked as {@link NamedValueDef#asMap} does.
	 */
	public static Map<String,String> asMap(AdditionalParameterDef[] defs, String planFileName, INmeConfigContext ctx) throws NmeConfigException
	{
		// Kind used in error messages, e.g. "Parameter 'src' of plan load.xml is defined twice".
		return NamedValueDef.asMap(defs, "Parameter", planFileName, ctx);
	}
}
