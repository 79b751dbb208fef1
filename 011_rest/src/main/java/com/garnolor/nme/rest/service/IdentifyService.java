/*
 * Turns a JSON-like request body into an identify request for the data quality firewall of a
 * master entity. identify reads the source system name and the record object, then hands them to
 * parseRecord, which walks the record recursively. parseRecord fills attribute values and follows
 * nested relationships, linking each parent and child record in both directions. The small helpers
 * turn a missing key or a value of the wrong shape into an NmeException. The firewall service for
 * each master entity is built once and kept in a concurrent cache shared by all calls.
 */
package com.garnolor.nme.rest.service;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.trans.INmeMutableInstanceRecord;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class IdentifyService {

    private static final String SYSTEM = "sourceSystem";
    private static final String RECORD = "record";
    private static final String ATTRIBUTES = "attributes";
    private static final String RELATIONSHIPS = "relationships";

    private final INmeDataModel dataModel;
    /**
     * Filled lazily by identify, one service per master entity; the concurrent map lets parallel
     * requests read and insert without extra locking.
     */
    private final ConcurrentHashMap<INmeMasterEntity, INmeIdentifyFirewall.INmeDqfIdentifyService> serviceCache = new ConcurrentHashMap<>();

    IdentifyService(INmeEngine engine) {
        dataModel = engine.getDataModel();
    }

    INmeIdentifyFirewall.INmeDqfIdentifyRequest identify(INmeMasterEntity masterType, Map<String, Object> body, IIdentity identity) throws NmeException {
        INmeIdentifyFirewall.INmeDqfIdentifyService identifyService = serviceCache.get(masterType);
        if (identifyService == null) {
            identifyService = dataModel.getDataQualityFirewall().createIdentifyService(masterType);
            // If another call stored a service for the same entity first, putIfAbsent keeps that
            // one in the cache while this call goes on with the service it built.
            serviceCache.putIfAbsent(masterType, identifyService);
        }

        Object systemObject = getJsonObject(body, SYSTEM);
        // The value is cast to String, so a non-string source system fails with ClassCastException
        // before the lookup; an unknown name becomes an NmeException.
        INmeSourceSystem sourceSystem = dataModel.getInstanceLayer().getSourceSystemByName((String) systemObject);
        if (sourceSystem == null)
            throw new NmeException("Identify service: cannot find source system: " + systemObject);

        Map<String, Object> recordBody = getJsonMap(body, RECORD);
        INmeIdentifyFirewall.INmeDqfIdentifyRequest identifyRequest = identifyService.createRequest(identity);
        // The top record is of the instance entity that consolidates into the master entity, and
        // the same source system is passed down to every nested record.
        parseRecord(identifyRequest, masterType.getConsolidation().getCorrespondingInstanceEntity(), sourceSystem, recordBody);
        return identifyRequest;
    }

    private INmeMutableInstanceRecord parseRecord(INmeIdentifyFirewall.INmeDqfIdentifyRequest identifyRequest, INmeInstanceEntity instanceType,
                                                  INmeSourceSystem sourceSystem, Map<String, Object> body) throws NmeException {
        INmeMutableInstanceRecord record = identifyRequest.createRecord(instanceType, sourceSystem);

        // The attributes object must be present on every record, nested ones too; an empty object
        // is accepted and sets no values.
        Map<String, Object> attributes = getJsonMap(body, ATTRIBUTES);
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            String columnName = attribute.getKey();
            Object columnValue = attribute.getValue();

            // only source columns may be supplied by the caller
            INmeInstanceColumn column = instanceType.getColumnByName(columnName);
            // Because && binds tighter than ||, this rejects both unknown columns and columns
            // whose origin is neither SOURCE nor SOURCE_ID, with one message for both cases.
            if (column == null || column.getOrigin() != InstanceColumnOrigin.SOURCE && column.getOrigin() != InstanceColumnOrigin.SOURCE_ID) {
                throw new NmeException("Identify service: column not find. Column: " + columnName + ". Entity: " + instanceType.getName());
            }

            record.setValue(column.getName(), column.getType().fromObject(columnValue));
        }

        // Unlike attributes, relationships are optional: an absent or null key means the record
        // has no children.
        Object jsonObject = body.get(RELATIONSHIPS);
        if (jsonObject != null) {
            Collection<Object> relations = convertToJsonCollection(jsonObject);
            for (Object relationObject : relations) {
                Map<String, Object> relationshipMap = convertToJsonMap(relationObject);

                // Each array element is an object keyed by relationship name and only its first
                // key is read; an empty object makes next() throw NoSuchElementException.
                String relName = relationshipMap.keySet().iterator().next();
                INmeInstanceRelationship rel = instanceType.getRelationshipByName(relName);
                if (rel == null)
                    throw new NmeException("Identify service: relationship not find. Relation: " + relName + ". Entity: " + instanceType.getName());

                INmeInstanceEntity kidType = rel.getTargetEntity();
                INmeInstanceRelationship revRel = kidType.getRelationshipByName(rel.getReverseRelationshipName());
                // Both directions are linked below, so the target entity must declare the reverse
                // relationship named by the forward one.
                AssertUtil.assertNotNull(revRel, "Cannot find reverse relationship for " + relName);

                Object recordsObject = relationshipMap.get(relName);
                Collection<Object> records = convertToJsonCollection(recordsObject);
                for (Object recordObject : records) {
                    Map<String, Object> relRecord = convertToJsonMap(recordObject);

                    // The recursion builds the whole record tree inside the same request, as deep
                    // as the JSON nesting goes.
                    INmeMutableInstanceRecord kid = parseRecord(identifyRequest, kidType, sourceSystem, relRecord);
                    record.addRelatedRecord(rel, kid);
                    kid.addRelatedRecord(revRel, record);
                }
            }
        }

        return record;
    }

    private Collection<Object> convertToJsonCollection(Object jsonObject) throws NmeException {
        try {
            // At runtime the cast checks only the raw Collection type; a non-collection throws
            // ClassCastException, which is turned into an NmeException.
            return (Collection<Object>) jsonObject;
        } catch (Exception e) {
            throw new NmeException("Identify service: json array expected: " + jsonObject);
        }
    }

    private Map<String, Object> getJsonMap(Map<String, Object> body, String attribute) throws NmeException {
        Object jsonObject = getJsonObject(body, attribute);
        return convertToJsonMap(jsonObject);
    }

    private Map<String, Object> convertToJsonMap(Object jsonObject) throws NmeException {
        try {
            // Only the raw Map type is checked here; key and value types are erased, so a wrong
            // element type surfaces later where the value is used.
            return (Map<String, Object>) jsonObject;
        } catch (Exception e) {
            throw new NmeException("Identify service: json object expected: " + jsonObject);
        }
    }

    private Object getJsonObject(Map<String, Object> body, String attribute) throws NmeException {
        // An absent key and a key mapped to null are both reported as a missing attribute.
        Object systemObject = body.get(attribute);
        if (systemObject == null)
            throw new NmeException("Identify service: missing attribute: " + attribute);
        return systemObject;
    }
}
