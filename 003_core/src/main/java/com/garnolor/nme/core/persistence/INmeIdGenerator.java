/*
 * Supplies numeric ids one at a time through nextValue, which can fail with NmeException.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.NmeException;

public interface INmeIdGenerator {

	long nextValue() throws NmeException;
}
