/*
 * Named factory that builds a persistence layer from a configuration context and reports bad
 * configuration as an NmeConfigException.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;

public interface INmePersistenceLayerFactory {

	String getName();

	INmePersistenceLayer createLayer(INmeConfigContext configContext) throws NmeConfigException;

}
