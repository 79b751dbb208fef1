package com.garnolor.nme.core.persistence;

/**
 * Marker handle for a registered dataset, passed to getDatasetAccessor.
 */
public interface INmePersistentDataset {
	// this is just a stub
}
