/*
 * Two-argument function like BiFunction, except apply is declared to throw NmeException.
 */
package com.garnolor.nme.core.util.functionalinterface;

import com.garnolor.nme.core.NmeException;

@FunctionalInterface
public interface NmeBiFunction<T, U, R> {
    R apply(T t, U u) throws NmeException;
}
