/*
 * Groups factories for cleansing, identification and merge-preview services, each selected by
 * layer and, for most, entity name. Identification takes a tree of records and relationships and
 * matches it with an integer score threshold.
 */
package com.garnolor.nme.core.mda;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.trans.INmeRecordBase;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface INmeMdaValidationsService {

    interface INmeMdaInstanceCleanseService {
        /**
         * validate returns void, so errorCollector and valueProvider are the only ways its
         * findings and values leave the call.
         */
        void validate(Function<String, Object> errorCollector, INmeInstanceEntity instance, BiConsumer<String, Object> valueProvider, String scope);
    }

    interface INmeMdaMasterCleanseService {
        void validate(Function<String, Object> errorCollector, INmeMasterEntity master, BiConsumer<String, Object> valueProvider);
    }

    /**
     * A query record can nest: each relationship holds further IIdentifyRecords, so a record with
     * an address relationship carries address records, each with its own columns and
     * relationships.
     */
    interface IIdentifyRecord {
        String getEntityName();

        Map<String, Value<Object>> getColumnValues();

        Collection<IIdentifyRelationship> getRelationships();
    }

    interface IIdentifyRelationship {
        String getRelName();

        Collection<IIdentifyRecord> getRecords();
    }

    interface INmeMdaIdentifyServiceResult {
        Collection<INmeRecordBase> getIdentifiedRecords();
        int totalCount();
    }

    interface INmeMdaIdentifyService {
        INmeMdaIdentifyServiceResult identify(IIdentifyRecord identifyRecord, int scoreThreshold) throws NmeException;
    }

    interface INmeMdaMergingService {
        INmeMasterRecordEvent preview(long masterId, Collection<Long> instances, IIdentity identity) throws NmeException;
    }

    INmeMdaInstanceCleanseService createInstanceCleanseService(String layer);

    INmeMdaMasterCleanseService createMasterCleanseService(String entityName, String layer);

    INmeMdaIdentifyService createMasterIdentifyService(String entityName, String layerName);

    /**
     * Argument order is layer then entity, the reverse of createMasterCleanseService and
     * createMasterIdentifyService.
     */
    INmeMdaMergingService createMergingService(String layer, String entity);
}
