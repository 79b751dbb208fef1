/*
 * Distinguishes entities holding data records from entities used as dictionaries.
 */
package com.garnolor.nme.core.model;

public enum EntityUsageType {
    DATA_ENTITY,
    DICTIONARY
}
