/*
 * Handle to a registered table that a transaction turns into a table accessor; the handle itself
 * exposes only the table's name.
 */
package com.garnolor.nme.core.persistence;

public interface INmePersistentTable {

	String getName();
}
