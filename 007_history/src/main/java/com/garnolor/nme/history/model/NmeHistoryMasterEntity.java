/*
 * Describes the history storage of one master entity within one master view. Configured columns
 * are split into searchable table columns and blob columns whose format is registered with the
 * shared format provider. Unlike the instance variant, it adds no source_id column, has no origin
 * or source-system table columns, and traces every event. initPersistence must be called after
 * construction to create the backing and valid-from tables.
 */
package com.garnolor.nme.history.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterEntity;
import com.garnolor.nme.history.beans.NmeHistoryColumnBean;
import com.garnolor.nme.history.beans.NmeHistoryEntityBean;
import com.garnolor.nme.history.model.trans.INmeHistorySerializer;
import com.garnolor.nme.history.model.trans.NmeHistoryMasterSerializer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeHistoryMasterEntity implements INmeHistoryMasterEntity,INmeHistoryEntityEx{

    private final NmeHistoryFormatProvider fmtProvider;
    private final INmeMasterEntity entity;
    /**
     * All configured columns except id, in config order; each also sits in exactly one of
     * columnsSearchable or columnsBlob.
     */
    private final List<NmeHistoryColumn> columns=new ArrayList<NmeHistoryColumn>();
    private final List<NmeHistoryColumn> columnsBlob=new ArrayList<NmeHistoryColumn>();
    private final List<NmeHistoryColumn> columnsSearchable=new ArrayList<NmeHistoryColumn>();
    private final List<String> columnsTraced=new ArrayList<String>();
    private INmePersistentTable validFromTable;
    private INmePersistentTable backingTable;
    private final NmeHistoryMasterSerializer serializer;
    /**
     * Read by getBlobSerializer(long), keyed by format id.
     */
    private final Map<Long,NmeHistoryMasterSerializer> serializers = new HashMap<>();
    
    public NmeHistoryMasterEntity(NmeHistoryFormatProvider fmtProvider,NmeHistoryEntityBean entityConfig,INmeMasterEntity entity,INmeConfigContext ctx) throws NmeException{
        this.fmtProvider=fmtProvider;
        this.entity=entity;
        for (NmeHistoryColumnBean column:entityConfig.getColumns()){
            // Only id is filtered here; this layer has no source_id column, so a configured
            // source_id is looked up on the entity like any other column.
            if(column.getName().equals("id")){
                //filter out
                continue;
            }
            // Lookup is by name on the master entity; a missing column aborts configuration with
            // an NmeConfigException naming both the column and the entity.
            INmeMasterColumn columnByName = entity.getColumnByName(column.getName());
            if(columnByName==null) throw new NmeConfigException(ctx, MessageFormat.format("Column {0} not found on entity {1}",column.getName(),entity.getName()));            
            EntityColumnType type = ((INmeColumnBase) columnByName).getType();
            int size = ((INmeColumnBase) columnByName).getSize();
            // Type and size come from the entity column; the traced and searchable flags come from
            // the config bean.
            NmeHistoryColumn hc = new NmeHistoryColumn(column.getName(), type, size, column.isTraced(), column.isSearchable());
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
        // The format key is getName(), which is the entity name joined directly to the view name,
        // so the same entity in two views registers two formats.
        NmeHistoryFormatProvider.NmeHistoryFormat format = fmtProvider.registerFormat(getName(), columnsBlob);
        serializer=new NmeHistoryMasterSerializer(format);
    }
    
    @Override
    public void initPersistence(INmePersistenceLayer persistenceLayer) throws NmeException {
        List<INmePersistentColumn> columns=new ArrayList<INmePersistentColumn>();
        // Only id is listed for indexing.
        List<String> indexedColumms=new ArrayList<String>();
        indexedColumms.add("id");
        columns.add(new NmePersistentColumnImpl("id", EntityColumnType.LONG_INT));
        columns.add(new NmePersistentColumnImpl("format_id", EntityColumnType.LONG_INT));
        columns.add(new NmePersistentColumnImpl("eng_valid_from", EntityColumnType.DATETIME));
        columns.add(new NmePersistentColumnImpl("eng_valid_to", EntityColumnType.DATETIME));
        // Searchable columns sit between eng_valid_to and eng_blob; one searchable column name
        // gives id, format_id, eng_valid_from, eng_valid_to, name, eng_blob.
        for(NmeHistoryColumn hc:columnsSearchable){
            columns.add(new NmePersistentColumnImpl(hc.getName(), hc.getType(), hc.getSize()));
        }
        columns.add(new NmePersistentColumnImpl("eng_blob",EntityColumnType.BINARY));
        // Joins entity and view with an underscore: customer in view main gives customer_main, and
        // then qcustomer_main for the valid-from table.
        backingTable=persistenceLayer.registerTable(entity.getName()+"_"+entity.getView().getName(), columns, null, indexedColumms);
        List<INmePersistentColumn> columnsVF=new ArrayList<INmePersistentColumn>();
        columnsVF.add(new NmePersistentColumnImpl("id", EntityColumnType.LONG_INT));
        columnsVF.add(new NmePersistentColumnImpl("eng_valid_from", EntityColumnType.DATETIME));
        validFromTable=persistenceLayer.registerTable("q"+backingTable.getName(), columnsVF, "id",Collections.<String>emptyList());
    }

    @Override
    public String getName() {
        // No separator here, unlike the table name: customer in view main yields customermain, and
        // this is the key NmeHistoryModel stores for lookup by name.
        return entity.getName()+entity.getView().getName();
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
        // Same map lookup as the instance variant; when none is found, it builds a serializer from
        // the provider's format for that id.
        NmeHistoryMasterSerializer ser = serializers.get(formatId);
        if(ser==null){
            NmeHistoryFormatProvider.NmeHistoryFormat format = fmtProvider.getFormat(formatId);
            ser=new NmeHistoryMasterSerializer(format);
        }
        return ser;
    }

    @Override
    public List<INmeHistoryEntity.INmeHistoryColumn> getColumns() {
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
    public INmeHistoryEventFilter getEventFilter() {
        // Master entities have no source-system filter, so every event is traced.
        return INmeHistoryEventFilter.TRACE_ALL_EVENTS;
    }

    @Override
    public boolean isInstance() {
        return false;
    }

    @Override
    public INmeMasterEntity getEntity() {
        return entity;
    }
    
}
