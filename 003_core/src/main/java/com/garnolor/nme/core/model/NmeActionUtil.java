/*
 * Builds dotted action names for entities and columns: instance entities use the entity name as
 * prefix, and master entities use the view name and then the entity name.
 */
package com.garnolor.nme.core.model;

public class NmeActionUtil {
    public static final String RELATED_RECORDS = "RELATED_RECORDS";

    /**
     * Source, source-ID and instance-ID columns get no action, so callers receive null. Copy
     * origins append the column name: entity Customer and COPY_SOURCE column email give
     * "Customer.copySource.email". An origin with no case throws IllegalStateException.
     */
    public static String getColumnCreationAction(INmeInstanceEntity type, INmeInstanceColumn col) {
        String prefix = type.getName() + ".";
        
        switch (col.getOrigin()) {
            case SOURCE:
                return null;
            case SOURCE_ID:
                return null;
            case INSTANCE_ID:
                return null;
            case CLEAN:
                return prefix + InstanceColumnOrigin.CLEAN;
            case MATCH:
                return prefix + InstanceColumnOrigin.MATCH;
            case AGGREGATE:
                return prefix + InstanceColumnOrigin.AGGREGATE;
            case COPY_SOURCE:
                return prefix + "copySource." + col.getName();
            case COPY_CLEAN:
                return prefix + "copyClean." + col.getName();
            case COPY_MATCH:
                return prefix + "copyMatch." + col.getName();
            case COPY_AGGREGATE:
                return prefix + "copyAggregate." + col.getName();
            default: throw new IllegalStateException("Failed to determine action for origin = " + col.getOrigin());
        }
    }
    
    /**
     * Master columns of origin MASTER share one RELATED_RECORDS action per entity: view v and
     * entity Party give "v.Party.RELATED_RECORDS".
     */
    public static String getColumnCreationAction(INmeMasterEntity type, INmeMasterColumn col) {
        String prefix = type.getView().getName() + "." + type.getName() + ".";
        
        switch (col.getOrigin()) {
            case MASTER:
                return prefix + RELATED_RECORDS;
            case COPY_MASTER:
                return prefix + "copyMerge." + col.getName();
            case MATCH:
                return prefix + MasterColumnOrigin.MATCH;
            case VALIDATE:
                return prefix + MasterColumnOrigin.VALIDATE;
            default: throw new IllegalStateException("Failed to determine action for origin = " + col.getOrigin());
        }
    }
    
    /**
     * Uses the same prefix as the column actions, so named and column actions of one entity share
     * a namespace.
     */
    public static String getNamedAction(INmeInstanceEntity type, String name) {
        return type.getName() + "." + name;
    }
    
    public static String getNamedAction(INmeMasterEntity type, String name) {
        return type.getView().getName() + "." + type.getName() + "." + name;
    }
    
}
