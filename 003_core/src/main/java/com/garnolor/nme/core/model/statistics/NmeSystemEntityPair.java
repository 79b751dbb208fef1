/*
 * Immutable key that combines a source system with an instance entity and compares by value, so
 * two pairs built from equal parts are equal and hash alike.
 */
package com.garnolor.nme.core.model.statistics;

import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;

public class NmeSystemEntityPair {
    private final INmeSourceSystem system;
    private final INmeInstanceEntity entity;

    public NmeSystemEntityPair(final INmeSourceSystem system, final INmeInstanceEntity entity) {
        this.system = system;
        this.entity = entity;
    }

    public INmeSourceSystem getSystem() {
        return system;
    }

    public INmeInstanceEntity getEntity() {
        return entity;
    }

    /**
     * Both components must be non-null, because they are dereferenced here, in hashCode and in
     * toString; a pair is equal only when system and entity both match.
     */
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof NmeSystemEntityPair) {
            final NmeSystemEntityPair other = (NmeSystemEntityPair) obj;
            return system.equals(other.system) && entity.equals(other.entity);
        } else {
            return false;
        }
    }

    /**
     * Weights the entity hash so swapped values rarely collide; for example system hash 2 and
     * entity hash 3 give 2 + 3 * 13 = 41.
     */
    public int hashCode() {
        return system.hashCode() + entity.hashCode() * 13;
    }

    public String toString() {
        return system.toString() + "," + entity.toString();
    }

}
