/*
 * Column type of dataset entities; it adds no members of its own.
 */
package com.garnolor.nme.core.model;

public interface INmeDatasetColumn extends INmeColumnBase {
}
