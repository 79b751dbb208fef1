/*
 * Configures a dependent entity, whose records are tied by a key column to the records of a
 * central entity loaded in the same run. create validates the deletion strategy and the key
 * column. It also checks the named central entity, which must already be registered in the
 * central-entity map and whose key column must have the same type, and then registers this config
 * with that central entity. The writer matches each input record to its central record by key,
 * updates it from that record, writes it and remembers its id. Afterwards, for each loaded central
 * key, it finds stored records with that key and source system and deletes or deactivates those
 * that were not in the input.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.IProcessedRecordInfo;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependentEntity extends NmeDeltaBaseEntityConfig implements INmeDeltaEntityConfig {
    
    /**
     * Column in this entity holding the central record's key; its type must equal the type of the
     * central key column.
     */
    private String keyColumn;
    /**
     * Name of the central entity type, resolved both in the model and in the central-entity map.
     */
    private String centralEntity;

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public String getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(String centralEntity) {
        this.centralEntity = centralEntity;
    }

    @Override
    protected INmeDeltaEntity create(INmeDataModel model, Map<String, CentralEntity> centralEntities, INmeInstanceEntity type, List<INmeInstanceColumn> columns,
            SourceDeletionStrategy sourceDeletionStrategy, INmeConfigContext configCtx) throws NmeConfigException {
        
        // A strategy is required because the delete phase uses it to choose between deleting and
        // deactivating.
        NmeConfigUtil.assertNotNull(sourceDeletionStrategy, "Dependent entity is present in ProcessDeltaService, define its SourceDeletionStrategy", configCtx);
        
        INmeInstanceColumn col = type.getColumnByName(keyColumn);
        NmeConfigUtil.assertNotNull(col, MessageFormat.format("keyColumn on dependent entity {0} refers to unknow column {1}", name, keyColumn), configCtx);
        NmeConfigUtil.assertTrue(col.getOrigin() == InstanceColumnOrigin.SOURCE || col.getOrigin() == InstanceColumnOrigin.SOURCE_ID, 
                MessageFormat.format("keyColumn {1} on entity {0} must have origin SOURCE or SOURCE_ID", name, keyColumn), configCtx);
        // Same rule as for the central entity: a missing SOURCE key column goes first in the input
        // columns, and a SOURCE_ID one is never added.
        if (!columns.contains(col) && col.getOrigin() != InstanceColumnOrigin.SOURCE_ID) {
            columns.add(0, col);        
        }
        
        NmeConfigUtil.assertNotNull(centralEntity, "Central entity not specified on dependent entity " + name, configCtx);
        
        INmeInstanceEntity ceType = model.getInstanceLayer().getEntity(centralEntity);
        NmeConfigUtil.assertNotNull(ceType, "Unknown central entity '" + centralEntity + "' specified for dependent entity " + name, configCtx);
        
        CentralEntity ce = centralEntities.get(centralEntity);
        // The map holds only central configs that were already created, so a central entity listed
        // after this one fails here.
        NmeConfigUtil.assertNotNull(ce, "Definition of central entity " + centralEntity + " must appear before dependent entity " + name, configCtx);
        
        // Both key columns must report the same type, since dependent keys are looked up in the
        // central key-to-record lookup.
        NmeConfigUtil.assertTrue(ceType.getColumnByName(ce.getKeyColumn()).getType() == type.getColumnByName(keyColumn).getType(), 
                "Central entity key column " + centralEntity + "." + ce.getKeyColumn() + " and dependent entity key column " + name + "." + keyColumn + " do not match", configCtx);
        
        // Lets the central config list this entity among its dependents.
        ce.registerDependentEntity(this);
        
        return new NmeDeltaDependentEntity(type, columns, this, ceType, sourceDeletionStrategy);
    }
    
    public static class NmeDeltaDependentEntity extends NmeDeltaBaseEntity {

        private final String keyColumn;
        /**
         * The central entity type, which is the key under which the central writer put its lookup
         * in drivingLookups.
         */
        private final INmeInstanceEntity centralEntity;
        
        public NmeDeltaDependentEntity(INmeInstanceEntity type, List<INmeInstanceColumn> columns, DependentEntity bean, 
                INmeInstanceEntity centralEntity, SourceDeletionStrategy sourceDeletionStrategy)
        {
            super(type, columns, sourceDeletionStrategy);
            this.keyColumn = bean.getKeyColumn();
            this.centralEntity = centralEntity;
        }
        
        @Override
        public INmeDeltaWriter createWriter(INmeBatchTransaction tran,
                INmeSecurity.INmeSecurityWriteSession securityWriteSession)
            throws NmeException 
        {
            return new NmeDeltaDependentWriter(type, columns, sourceDeletionStrategy, tran, securityWriteSession);
        }
        
        @Override
        public boolean isDependentEntity() {
            return true;
        }
        
        private class NmeDeltaDependentWriter extends NmeDeltaBaseWriter {

            public NmeDeltaDependentWriter(INmeInstanceEntity type, INmeInstanceColumn[] cols, 
                    SourceDeletionStrategy sourceDeletionStrategy, INmeBatchTransaction tran,
                    INmeSecurity.INmeSecurityWriteSession securityWriteSession) throws NmeException
            {
                // Passes false for the base writer's last flag, unlike the central and autonomous
                // writers.
                super(type, cols, sourceDeletionStrategy, tran, securityWriteSession, false);
            }
            
            @Override
            public void process(Map<INmeInstanceEntity, CentralEntityInfo> drivingLookups, Map<Long, IProcessedRecordInfo> recordsInfo) throws NmeException {

                // The central writer must have processed first; otherwise cei is null and the loop
                // or the delete phase fails with a NullPointerException.
                CentralEntityInfo cei = drivingLookups.get(centralEntity);
                
                // Ids of records written from this input; the delete phase spares stored records
                // whose id is in this set.
                Set<Object> seenRecords = new HashSet<>();
                
                for (NmeDeltaInputRecord rec : inputRecords) {
                    
                    // find if part of current load (and thus updated by central entity)
                    // with full syntax check for central entity
                    Object key = rec.getColumnValue(keyColumn);
                    if (key == null) {
                        throw new NmeExecutionException("Missing " + keyColumn + " value on " + type.getName() + " record: " + rec);
                    }
                    // Each dependent key must match a key loaded by the central writer in this
                    // run; otherwise the whole process call fails.
                    NmeDeltaInputRecord centralRec = cei.getCentralRecord(key);
                    if (centralRec == null) {
                        throw new NmeExecutionException("Missing central entity record for key '" + key + "' in " + type.getName() + " record: " + rec);
                    }
                    
                    // also verify source_system matches
                    if (centralRec.getOrigin().getSystem() != rec.getOrigin().getSystem()) {
                        throw new NmeExecutionException("Central entity record for key '" + key + "' in " + type.getName() 
                                + " has diferent source_system than dependent record: " + rec);
                    }
                    // Updated from the central record before processRecord, so the write sees
                    // those values.
                    rec.updateFromCentralRecord(centralRec);
                    
                    ProcessedRecordInfo pri = processRecord(rec);
                    recordsInfo.put(pri.getId(), pri);
                    seenRecords.add(pri.getId());
                }
                
                // deactivate or delete stored records of loaded central keys that are missing from the input
                performDeletePhase(cei, seenRecords, recordsInfo);            
            }
            
            /**
             * For each central key in the lookup, finds stored records that have that key and the
             * central record's source system, then deletes or deactivates and reports each one not
             * written from the input. For example, if key 7 has stored records 100, 101 and 102
             * and the input held 100 and 101, record 102 is removed.
             */
            private void performDeletePhase(CentralEntityInfo cei, Set<Object> seenRecords, Map<Long, IProcessedRecordInfo> recordsInfo) throws NmeException {
                // One map is reused for every key; each iteration overwrites both entries, so a
                // query never sees a previous key.
                Map<String, Object> params = new ListMap();
                for (Map.Entry<Object, NmeDeltaInputRecord> entry : cei.getEntries()) {
                    params.put(keyColumn, entry.getKey());
                    params.put("eng_source_system", entry.getValue().getOrigin().getSystem().getName());
                    INmeDisposableIterable<INmeBatchInstanceRecord> recs = acc.findRecords(params, SearchScope.ALL);
                    try {
                        for (INmeBatchInstanceRecord rec : recs) {
                            if (!seenRecords.contains(rec.getId())) {
                                // DELETE deletes the record; any other strategy sets it inactive
                                // and undeletes it instead.
                                if (NmeDeltaDependentEntity.this.sourceDeletionStrategy == SourceDeletionStrategy.DELETE) {
                                    rec.delete();
                                } else {
                                    rec.setActive(false);
                                    rec.undelete();
                                }                                
                                // Reported whether or not the record changed; only dirty records
                                // are sent to the writer.
                                ProcessedRecordInfo pri = new ProcessedRecordInfo(rec);
                                recordsInfo.put(pri.getId(), pri);
                                if (rec.isDirty()) {
                                    writer.addRecord(rec);
                                }
                            }
                        }
                    } finally {
                        // Disposed in finally so the search results are released even when a write
                        // throws.
                        recs.dispose();
                    }
                }
            }
        }
    }
}
