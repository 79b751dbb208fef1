/*
 * Builds the history description of one instance-layer entity from its configuration. A synthetic
 * source_id column leads the list, and each configured column becomes either searchable, stored as
 * its own table column, or blob, packed by a serializer. That serializer's format is registered
 * with the shared format provider under the entity name. initPersistence must run after
 * construction to register the backing and valid-from tables; until then getTable and
 * getValidFromTable return null. An optional source-system list narrows which instance record
 * events are traced.
 */
package com.garnolor.nme.history.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeRecordEventBase;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceEntity;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.history.beans.NmeHistoryColumnBean;
import com.garnolor.nme.history.beans.NmeHistoryEntityBean;
import com.garnolor.nme.history.model.trans.INmeHistorySerializer;
import com.garnolor.nme.history.model.trans.NmeHistoryInstanceSerializer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NmeHistoryInstanceEntity implements INmeHistoryInstanceEntity,INmeHistoryEntityEx{

    private final NmeHistoryFormatProvider fmtProvider;
    private final INmeInstanceEntity entity;
    /**
     * Every history column in config order, led by source_id; each configured column also lands in
     * exactly one of columnsSearchable or columnsBlob.
     */
    private final List<NmeHistoryColumn> columns=new ArrayList<NmeHistoryColumn>();
    /**
     * Non-searchable columns, passed in this order to registerFormat to define the blob format.
     */
    private final List<NmeHistoryColumn> columnsBlob=new ArrayList<NmeHistoryColumn>();
    private final List<NmeHistoryColumn> columnsSearchable=new ArrayList<NmeHistoryColumn>();
    /**
     * Names of columns configured as traced, kept regardless of whether the column is searchable
     * or blob.
     */
    private final List<String> columnsTraced=new ArrayList<String>();
    private INmePersistentTable validFromTable;
    private INmePersistentTable backingTable;
    private final NmeHistoryInstanceSerializer serializer;
    /**
     * Read by getBlobSerializer(long), keyed by format id.
     */
    private final Map<Long,NmeHistoryInstanceSerializer> serializers = new HashMap<>();
    private final INmeHistoryEventFilter eventFilter;

    
    public NmeHistoryInstanceEntity(NmeHistoryFormatProvider fmtProvider,NmeHistoryEntityBean entityConfig,INmeInstanceEntity entity,INmeConfigContext ctx) throws NmeException{
        this.fmtProvider=fmtProvider;
        this.entity=entity;
        // source_id goes in first, marked not traced and searchable, so it always becomes a table
        // column; its length comes from the runtime parameter.
        NmeHistoryColumn hcSourceId=new NmeHistoryColumn("source_id",EntityColumnType.STRING, NmeRuntimeParameters.SOURCE_ID_LENGTH,false,true);
        columns.add(hcSourceId);
        columnsSearchable.add(hcSourceId);
        for (NmeHistoryColumnBean column:entityConfig.getColumns()){
            NmeConfigUtil.assertNotEmpty(column.getName(), MessageFormat.format("Missing name of column on entity {0}",entityConfig.getName()), ctx);
            // Configured id or source_id entries are skipped: id is a fixed table column in
            // initPersistence and source_id was already added above, so keeping them would
            // duplicate columns.
            if(column.getName().equals("id")||column.getName().equals("source_id")){
                //filter out
                continue;
            }
            INmeInstanceColumn columnByName = entity.getColumnByName(column.getName());
            if(columnByName==null) throw new NmeConfigException(ctx, MessageFormat.format("Column {0} not found on entity {1}",column.getName(),entity.getName()));            
            // Type and size come from the entity's own column definition, while the traced and
            // searchable flags come from the config bean.
            EntityColumnType type = ((INmeColumnBase) columnByName).getType();
            int size = ((INmeColumnBase) columnByName).getSize();
            NmeHistoryColumn hc = new NmeHistoryColumn(column.getName(), type, size, column.isTraced(), column.isSearchable());
            // A column is either searchable or blob, never both, so every non-searchable column
            // ends up in the serialized format.
            if(hc.isSearchable()){
                columnsSearchable.add(hc);
            }else{
                columnsBlob.add(hc);
            }
            if(hc.isTraced()){
                columnsTraced.add(hc.getName());
            }
            columns.add(hc);
        }
        // The format is registered only after all columns are classified; getName() is the entity
        // name, so entity party registers its blob columns under party.
        NmeHistoryFormatProvider.NmeHistoryFormat format = fmtProvider.registerFormat(getName(), columnsBlob);
        serializer=new NmeHistoryInstanceSerializer(format);
        // With no sourceSystems configured every event is traced; an empty array instead builds a
        // filter with an empty set, which rejects every instance record event.
        if(entityConfig.getSourceSystems()==null){
            eventFilter=INmeHistoryEventFilter.TRACE_ALL_EVENTS;
        }else{
            eventFilter=new NmeHistoryInstanceEventFilter(entity, entityConfig.getSourceSystems(),ctx);
        }
    }
    
    @Override
    public void initPersistence(INmePersistenceLayer persistenceLayer) throws NmeException {
        // Fixed columns first, then one per searchable column with source_id first, then eng_blob
        // last; one searchable config column amount gives id, format_id, eng_valid_from,
        // eng_valid_to, eng_origin, eng_source_system, source_id, amount, eng_blob.
        List<INmePersistentColumn> columns=new ArrayList<INmePersistentColumn>();
        List<String> indexedColumms=new ArrayList<String>();
        // Only id and source_id are listed for indexing; other searchable columns are stored but
        // not indexed here.
        indexedColumms.add("id");
        indexedColumms.add("source_id");
        columns.add(new NmePersistentColumnImpl("id", EntityColumnType.LONG_INT));
        columns.add(new NmePersistentColumnImpl("format_id", EntityColumnType.LONG_INT));
        columns.add(new NmePersistentColumnImpl("eng_valid_from", EntityColumnType.DATETIME));
        columns.add(new NmePersistentColumnImpl("eng_valid_to", EntityColumnType.DATETIME));
        columns.add(new NmePersistentColumnImpl("eng_origin", EntityColumnType.LONG_INT));
        columns.add(new NmePersistentColumnImpl("eng_source_system", EntityColumnType.STRING, 100));
        for(NmeHistoryColumn hc:columnsSearchable){
            columns.add(new NmePersistentColumnImpl(hc.getName(), hc.getType(), hc.getSize()));
        }
        columns.add(new NmePersistentColumnImpl("eng_blob",EntityColumnType.BINARY));
        // Table name is the entity name with _i appended, so party becomes party_i.
        backingTable=persistenceLayer.registerTable(entity.getName()+"_i", columns, null, indexedColumms);
        List<INmePersistentColumn> columnsVF=new ArrayList<INmePersistentColumn>();
        columnsVF.add(new NmePersistentColumnImpl("id", EntityColumnType.LONG_INT));
        columnsVF.add(new NmePersistentColumnImpl("eng_valid_from", EntityColumnType.DATETIME));
        // The valid-from table name is q plus the registered backing table name, so party gives
        // qparty_i. It passes id where the backing table passes null and lists no indexed columns.
        validFromTable=persistenceLayer.registerTable("q"+backingTable.getName(), columnsVF, "id",Collections.<String>emptyList());
        
    }

    @Override
    public String getName() {
        return entity.getName();
    }

    @Override
    public INmePersistentTable getTable() {
        return backingTable;
    }

    @Override
    public INmePersistentTable getValidFromTable() {
        return validFromTable;
    }

    @Override
    public INmeHistorySerializer getBlobSerializer() {
        return serializer;
    }

    @Override
    public INmeHistorySerializer getBlobSerializer(long formatId) throws NmeException {
        // Looks up a serializer for the given format id in the map. When none is found, it fetches
        // that format from the provider and builds a serializer from it.
        NmeHistoryInstanceSerializer ser = serializers.get(formatId);
        if(ser==null){
            NmeHistoryFormatProvider.NmeHistoryFormat format = fmtProvider.getFormat(formatId);
            ser=new NmeHistoryInstanceSerializer(format);
        }
        return ser;
    }

    @Override
    public List<INmeHistoryEntity.INmeHistoryColumn> getColumns() {
        // Read-only view over the live list, not a copy.
        return Collections.unmodifiableList(columns);
    }

    @Override
    public List<String> getColumnsTraced() {
        return columnsTraced;
    }

    @Override
    public List<INmeHistoryEntity.INmeHistoryColumn> getColumnsSearchable() {
        return Collections.unmodifiableList(columnsSearchable);
    }

    @Override
    public boolean isInstance() {
        return true;
    }

    @Override
    public INmeInstanceEntity getEntity() {
        return entity;
    }

    public INmeOriginId getOriginIdByCode(long code) {
        return entity.getOriginIdByCode(code);
    }

    public INmeOriginId getOriginIdByName(String name) {
        return entity.getOriginIdByName(name);
    }
    
    @Override
    public INmeHistoryEventFilter getEventFilter() {
        return eventFilter;
    }

    /**
     * Used when source systems are configured: it resolves each configured system name against the
     * systems reachable through the entity's origin ids and keeps the resolved objects in a set.
     */
    private static class NmeHistoryInstanceEventFilter implements INmeHistoryEventFilter{
        private final Set<INmeSourceSystem> systems=new HashSet<>();

        public NmeHistoryInstanceEventFilter(INmeInstanceEntity instanceType,String[] sourceSystems,INmeConfigContext ctx) throws NmeConfigException {
            Map<String,INmeSourceSystem> entitySystems=new HashMap<>();
            // Name-to-system map built from the origin ids; several origin ids on the same system
            // collapse into one entry.
            for(INmeOriginId or:instanceType.getOriginIds()){
                entitySystems.put(or.getSystem().getName(),or.getSystem());
            }
            for (String s:sourceSystems){
                INmeSourceSystem sys = entitySystems.get(s);
                // A configured name with no matching system fails configuration through
                // assertNotNull; a name listed twice adds the same system only once.
                NmeConfigUtil.assertNotNull(sys, MessageFormat.format("SourceSystem {0} not found for instance type {1}.", s,instanceType.getName()), ctx);
                systems.add(sys);
            }
        }

        @Override
        public boolean traceRecord(INmeRecordEventBase event) {
            // Only instance record events are checked, by set membership of their source system;
            // every other event type is traced.
            if(event instanceof INmeInstanceRecordEvent){
                INmeSourceSystem system = ((INmeInstanceRecordEvent)event).getSourceSystem();
                return systems.contains(system);
            }else return true;
        }
        
    }
    
}
