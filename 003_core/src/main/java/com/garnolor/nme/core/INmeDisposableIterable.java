package com.garnolor.nme.core;

import com.garnolor.dqc.commons.iterables.IDisposableIterable;

/**
 * Class provides iteration over provided records and can be disposed.
 *
 */
public interface INmeDisposableIterable<T> extends IDisposableIterable<T> {

	/**
	 * Disposes the iterable.
	 * @throws NmeException if disposing fails
	 */
	void dispose() throws NmeException;

}
