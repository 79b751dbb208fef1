package com.garnolor.nme.core.persistence;

import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.NmeException;

/**
 * Private transaction interface - for internal use only
 */
public interface INmePrivatePersistentTransaction extends INmePersistentTransaction, IDisposableHandler {

	/**
	 * Dispose may fail with NmeException, unlike plain close.
	 */
	void dispose() throws NmeException;
}
