/*
 * Adapts data change events into plain records for an event plan. createRuntime binds the adapter
 * to a configuration context, a data model and a predicate of produced entities. The returned
 * runtime transforms batches of events into factory-built records grouped by entity id. The
 * default fill methods flatten one event into a string-keyed map that a record factory can
 * consume, under the prefixes meta_, new_ and old_, so the three groups never overwrite each other
 * in one map.
 */
package com.garnolor.nme.core.events.process;

import com.garnolor.dqc.expressions.model.data.ObjectAttributeInfo;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEvent;
import com.garnolor.nme.core.events.process.INmeDataChangeEventFormat.INmeDataChangeEventAccessor;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.NmeEntityId;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public interface INmeEventPlanAdapter {
        
    public interface INmeEventPlanAdapterRuntime {
        /**
         * Transforms data change events to records created by the given factory, grouped by entity
         * 
         * @param events
         * @param recordFactory
         * @throws NmeException 
         */
        <T> Map<NmeEntityId, List<T>> transform(Iterable<INmeDataChangeEvent> events, Function<Map<String, Object>, T> recordFactory) throws NmeException;
        
        /**
         * Returns predicate matching the entities produced by the adapter
         */
        Predicate<NmeEntityId> isProduced();

        /**
         * Fills event meta data into the given map
         * 
         * @param sdr
         * @param event 
         */
        default void fillEventMetaData(Map<String, Object> sdr, INmeDataChangeEvent event) {
            // Column names come from the event's own format, so events of different entities in
            // one batch each contribute their own columns.
            ObjectAttributeInfo[] metaColumns = event.getFormat().getMetaFormat().getColumns();
            // Each fill method creates its own accessor on every call; none is shared between
            // calls.
            INmeDataChangeEventAccessor accessor = event.getFormat().createDataAccessor();
            
            for(ObjectAttributeInfo oai : metaColumns) {
                // An existing entry under the same key is overwritten. For example, a meta column
                // named id is stored under meta_id.
                sdr.put("meta_" + oai.getName(), accessor.getMetaValue(event, oai.getName()));
            }         
        }
        
        /**
         * Used with fillEventOldData, this puts before and after values side by side. For a data
         * column price, the map gets old_price and new_price.
         */
        default void fillEventNewData(Map<String, Object> sdr, INmeDataChangeEvent event) {
            ObjectAttributeInfo[] dataColumns = event.getFormat().getDataFormat().getColumns();
            INmeDataChangeEventAccessor accessor = event.getFormat().createDataAccessor();
            
            for(ObjectAttributeInfo oai : dataColumns) {
                sdr.put("new_" + oai.getName(), accessor.getNewValue(event, oai.getName()));
            }         
        }
  
        default void fillEventOldData(Map<String, Object> sdr, INmeDataChangeEvent event) {
            ObjectAttributeInfo[] dataColumns = event.getFormat().getDataFormat().getColumns();
            INmeDataChangeEventAccessor accessor = event.getFormat().createDataAccessor();
            
            for(ObjectAttributeInfo oai : dataColumns) {
                sdr.put("old_" + oai.getName(), accessor.getOldValue(event, oai.getName()));
            }         
        }
    }
    
    INmeEventPlanAdapterRuntime createRuntime(INmeConfigContext binder, Predicate<NmeEntityId> isProduced, INmeDataModel model) throws NmeConfigException;
}
