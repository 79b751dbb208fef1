/*
 * Instance column adding origin, history collection, an old value column and overridability.
 */
package com.garnolor.nme.core.model;

public interface INmeInstanceColumn extends INmeColumnBase {
    InstanceColumnOrigin getOrigin();

    boolean isHistoryCollector();

    String getOldValueColumn();

    boolean isOverridable();
}
