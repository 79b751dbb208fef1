/*
 * Names the three scopes a search may cover.
 */
package com.garnolor.nme.core.model;

public enum SearchScope {

    ACTIVE,
    EXISTING,
    ALL

}
