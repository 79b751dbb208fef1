/*
 * Value producer like Supplier, except get is declared to throw NmeException.
 */
package com.garnolor.nme.core.util.functionalinterface;

import com.garnolor.nme.core.NmeException;

@FunctionalInterface
public interface NmeSupplier<T> {

	T get() throws NmeException;
}
