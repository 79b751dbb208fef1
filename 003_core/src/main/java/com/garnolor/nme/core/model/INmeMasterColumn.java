package com.garnolor.nme.core.model;

/**
 * NME meta-data for master entity attribute.
 */
public interface INmeMasterColumn extends INmeColumnBase {

    /**
     * Returns origin of this column.
     *
     * @return column origin
     */
    MasterColumnOrigin getOrigin();

    /**
     * Returns if this column is overrideable.
     *
     * @return overrideable
     */
    boolean isOverridable();
}
