/*
 * Configures a central entity, whose input records are keyed by one column and drive the loading
 * of dependent entities. create validates the key column and registers this config in the shared
 * central-entity map under the entity type's name. It returns an entity whose writer, on each
 * process call, writes every input record, requires a non-null and unique key for each, and builds
 * a key-to-record lookup. That lookup is put into drivingLookups under the entity type, where
 * dependent writers read it, so central writers must process before dependent ones.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;
import com.garnolor.nme.io.DisposableHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Central entity is the entry point to loading process. It is loaded from the
 * input XML element and can drive (together with other central entities) loading
 * of dependent entities.
 */
public class CentralEntity extends NmeDeltaBaseEntityConfig implements INmeDeltaEntityConfig {
 
    /**
     * Name of the column whose value identifies a central record; create fails with a config error
     * while it is null.
     */
    private String keyColumn;

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }
    
    /**
     * Filled by DependentEntity.create through registerDependentEntity; each call appends, with no
     * duplicate check.
     */
    private final List<DependentEntity> dependentEntities = new ArrayList<>();
    
    public void registerDependentEntity(DependentEntity dependentEntity) {
        dependentEntities.add(dependentEntity);
    }
    
    public List<DependentEntity> getDependentEntities() {
        // Returns the live list, not a copy.
        return dependentEntities;
    }
    
    @Override
    protected INmeDeltaEntity create(INmeDataModel model, Map<String, CentralEntity> centralEntities, INmeInstanceEntity type, List<INmeInstanceColumn> columns,
            SourceDeletionStrategy sourceDeletionStrategy, INmeConfigContext configCtx) throws NmeConfigException {
        
        NmeConfigUtil.assertNotNull(keyColumn, MessageFormat.format("Missing keyColumn on central entity {0}", name), configCtx);
        INmeInstanceColumn col = type.getColumnByName(keyColumn);
        NmeConfigUtil.assertNotNull(col, MessageFormat.format("keyColumn on central entity {0} refers to unknow column {1}", name, keyColumn), configCtx);
        // Key columns of any origin other than SOURCE or SOURCE_ID are rejected as config errors.
        NmeConfigUtil.assertTrue(col.getOrigin() == InstanceColumnOrigin.SOURCE || col.getOrigin() == InstanceColumnOrigin.SOURCE_ID, 
                MessageFormat.format("keyColumn {0} on entity {1} must have origin SOURCE or SOURCE_ID", keyColumn, name), configCtx);
        // A SOURCE key column missing from the input columns is inserted at index 0, so [NAME]
        // becomes [KEY, NAME]; a SOURCE_ID key column is never added.
        if (!columns.contains(col) && col.getOrigin() != InstanceColumnOrigin.SOURCE_ID) {
            columns.add(0, col);        
        }
        
        // Registered under the entity type's name, which is the name DependentEntity.create looks
        // up. A central entity must therefore be created before its dependents, and a second
        // central config for the same type replaces the first.
        centralEntities.put(type.getName(), this);
        
        return new NmeDeltaCentralEntity(type, columns, this, sourceDeletionStrategy);
    }
    
    public static class NmeDeltaCentralEntity extends NmeDeltaBaseEntity {

        private final String keyColumn;
        
        public NmeDeltaCentralEntity(INmeInstanceEntity type, List<INmeInstanceColumn> columns, CentralEntity bean, SourceDeletionStrategy sourceDeletionStrategy) {
            super(type, columns, sourceDeletionStrategy);
            // Only the key column name is taken from the config bean.
            this.keyColumn = bean.getKeyColumn();
        }
        
        @Override
        public INmeDeltaWriter createWriter(INmeBatchTransaction tran,
                INmeSecurity.INmeSecurityWriteSession securityWriteSession)
            throws NmeException 
        {
            return new NmeDeltaCentralWriter(type, columns, sourceDeletionStrategy, tran, securityWriteSession);
        }
        
        private class NmeDeltaCentralWriter extends NmeDeltaBaseWriter {

            /**
             * Kept so that each process call can create a duplicate detector.
             */
            private final INmeBatchTransaction tran;
            
            public NmeDeltaCentralWriter(INmeInstanceEntity type, INmeInstanceColumn[] cols,
                    SourceDeletionStrategy sourceDeletionStrategy, INmeBatchTransaction tran,
                    INmeSecurity.INmeSecurityWriteSession securityWriteSession) throws NmeException {
                
                super(type, cols, sourceDeletionStrategy, tran, securityWriteSession, true);
                this.tran = tran;
            }
            
            @Override
            public boolean isCentralWriter() {
                return true;
            }
            
            @Override
            public void process(Map<INmeInstanceEntity, CentralEntityInfo> drivingLookups, Map<Long, IProcessedRecordInfo> recordsInfo) throws NmeException {
                CentralEntityInfo cei = new CentralEntityInfo();
                // One detector per process call, disposed in the finally block whether or not a
                // check throws.
                INmeDuplicateDetector<String> keyDupDet = tran.createDuplicateDetector();
                try {
                    for (NmeDeltaInputRecord rec : inputRecords) {
                        // Each record is written and reported before its key is checked, so an
                        // error below leaves earlier entries in recordsInfo.
                        ProcessedRecordInfo pri = processRecord(rec);
                        recordsInfo.put(pri.getId(), pri);
                        
                        Object key = rec.getColumnValue(keyColumn);
                        if (key == null) {
                            throw new NmeExecutionException("Missing " + keyColumn + " value on " + type.getName() + " record: source_id = '" + rec.getSourceId() + "', origin = '" + rec.getOrigin() + "'");
                        }
                        // Keys are compared by their string form, so an Integer 42 and a String
                        // "42" count as duplicates.
                        keyDupDet.addItem(key.toString());
                        cei.addCentralRecord(key, rec);
                    }
                    // Checked once after the loop, so the error names only the duplicate that the
                    // detector reports.
                    if (keyDupDet.hasDuplicates()) {
                        throw new NmeExecutionException("Duplicate central key value in entity " + type.getName() + ": '" + keyDupDet.getDetectedDuplicate() + "'");
                    }
                } finally {
                    DisposableHolder.safeDispose(keyDupDet);
                }
                
                // Reached only when no key check threw; dependent writers look this lookup up by
                // the entity type.
                drivingLookups.put(type, cei);
            }
        }
    }
}
