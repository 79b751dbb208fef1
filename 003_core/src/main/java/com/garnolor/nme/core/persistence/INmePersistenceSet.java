/*
 * Groups persistence layers and singles out the main engine's layer. It runs an online control
 * command with the given arguments and writes its output to the given logger.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.Collection;

public interface INmePersistenceSet {

	INmePersistenceLayer getMainEnginePersistence();

	Collection<INmePersistenceLayer> getPersistenceLayers();

	void executeOnlineCtlCommand(String command, String[] args, ILogger out);
}
