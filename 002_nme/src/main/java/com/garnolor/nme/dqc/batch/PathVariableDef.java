package com.garnolor.nme.dqc.batch;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;

import java.util.Map;

/**
 * Definition of a path variable of a plan: the variable name and the template of its folder.
 *
 */
public class PathVariableDef extends NamedValueDef
{
	/**
	 * The definitions by name, checked as {@link NamedValueDef#asMap} does.
	 */
	public static Map<String,String> asMap(PathVariableDef[] defs, String planFileName, INmeConfigContext ctx) throws NmeConfigException
	{
		// Kind used in error messages, e.g. "Path variable 'dataDir' of plan load.xml has no
		// name".
		return NamedValueDef.asMap(defs, "Path variable", planFileName, ctx);
	}
}
