package com.garnolor.nme.core.persistence;

/**
 * Marker handle for a named id sequence, passed back to nextId.
 */
public interface INmeIdSequence {
	// this is just a stub
}
