package com.garnolor.nme.rest;

/**
 * Configuration bean that can be injected into NME Rest plugin context.
 *
 */
public interface INmeRestPluginConfig {

	/**
	 * True when the REST responses should be formatted for reading rather than compact.
	 */
	boolean isPrettyPrint();

}
