/*
 * Two-valued size hint, SMALL or LARGE, that the table accessor's find and createSqlSelect methods
 * take as a parameter.
 */
package com.garnolor.nme.core.persistence;

public enum ExpectedDataSize {
	SMALL,

	LARGE
}
