package com.garnolor.nme.core.persistence;

/**
 * Common type for plain conditions, native conditions and nested condition groups.
 */
public interface INmeSearchParameter {
	// this is just stub
}
