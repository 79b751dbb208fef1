package com.garnolor.nme.rest;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.core.plugin.history.NmeHistoryTimeQuery;
import com.garnolor.nme.internal.engine.model.trans.NmeVirtualInstanceMasterRecord;
import com.garnolor.nme.internal.engine.services.handlers.IRelationshipSelector;
import com.garnolor.nme.internal.engine.services.handlers.RelationshipSelector;
import com.garnolor.nme.rest.service.MasterService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;

/**
 * Various routines for REST API.
 */
public class NmeRestUtil {

    public static final int DEFAULT_RELATIONSHIP_SIZE = 10000;
    private static final boolean RETURN_NULLS = NmeRuntimeParameters.SERVICES_VALUES_RETURN_NULLS;

    /**
     * Date format for JSON output, deprecated, use {@link #DATE_ISO} instead.
     */
    @Deprecated
    public static final String DATE_ISO_STRING = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static final ThreadSafeSimpleDateFormat DATE_ISO = new ThreadSafeSimpleDateFormat(DATE_ISO_STRING);
    private static final ThreadSafeSimpleDateFormat DATE_JSON = new ThreadSafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final ThreadSafeSimpleDateFormat DATE_RFC = new ThreadSafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

    private static String date(Date date, ThreadSafeSimpleDateFormat format) {
        if (date == null) {
            return null;
        }
        // Null in gives null out, so callers can pass optional dates straight through without
        // checking them first.
        return format.format(date);
    }

    /**
     * Null in gives null out; every other string must match the format exactly or a ParseException
     * is thrown.
     */
    private static Date parseDate(String date, ThreadSafeSimpleDateFormat format) throws ParseException {
        if (date == null) {
            return null;
        }
        return format.parse(date);
    }

    /**
     * Converts date to JSON format (ISO date with milliseconds).
     *
     * @param date date to convert
     * @return date in JSON format
     */
    public static String jsonDate(Date date) {
        return date(date, DATE_JSON);
    }

    /**
     * Converts date to ISO format.
     *
     * @param date date to convert
     * @return date in ISO format
     */
    public static String isoDate(Date date) {
        return date(date, DATE_ISO);
    }

    /**
     * Parses date in ISO format.
     *
     * @param date input date converted to string
     * @return parsed date object
     * @throws ParseException if unable to parse input
     */
    public static Date parseIsoDate(String date) throws ParseException {
        return parseDate(date, DATE_ISO);
    }

    /**
     * Converts date to RFC format.
     *
     * @param date date to convert
     * @return date in RFC format
     */
    public static String rfcDate(Date date) {
        return date(date, DATE_RFC);
    }

    /**
     * Parses date in RFC format.
     *
     * @param date input date converted to string
     * @return parsed date object
     * @throws ParseException if unable to parse input
     */
    public static Date parseRfcDate(String date) throws ParseException {
        return parseDate(date, DATE_RFC);
    }

    /**
     * Temporal query builder, for history time points encoded as strings in JSON.
     *
     * @param from start of time range
     * @param to end of time range
     * @param at instant of time range
     * @return query object
     */
    public static NmeHistoryTimeQuery createTimeQuery(String from, String to, String at) {
        // Each bound is parsed on its own and any of them may be null. A malformed value is turned
        // into a 400 response naming the parameter.
        return new NmeHistoryTimeQuery(
                parseForTimeQuery(from, "from"),
                parseForTimeQuery(to, "to"),
                parseForTimeQuery(at, "at")
        );
    }

    /**
     * Converts ISO Date string to Date.
     *
     * @throws ResponseException if parsing of date failed or date is not in ISO format
     */
    private static Date parseForTimeQuery(String date, String name) {
        try {
            return parseIsoDate(date);
        } catch (ParseException ex) {
            // Only ParseException is mapped to 400 BAD_REQUEST here; a null date never reaches
            // this point because parseDate returns null for it.
            throw new ResponseException("Invalid format of request parameter '" + name + "'", HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Parses string input of date columns in ISO format (null if it cannot be parsed), otherwise uses
     * {@link EntityColumnType#fromObject(Object)} to parse the value.
     *
     * @param input input value to parse
     * @param type desired data type
     * @return converted input
     */
    public static Object parseInputValue(Object input, EntityColumnType type) {
        // Date columns accept only the ISO form without milliseconds. A string that fails to parse
        // quietly becomes null instead of raising an error, which callers read as "no value".
        if (input instanceof String && (type == EntityColumnType.DATETIME || type == EntityColumnType.DAY)) {
            try {
                return parseIsoDate((String) input);
            } catch (ParseException e) {
                return null;
            }
        }
        return type.fromObject(input);
    }

    /**
     * Parses sort parameter from string.
     *
     * @param order order definition in format {@code <name>:asc} or {@code <name>:desc}
     * @return order definition, null if 'order' is null
     * @throws IllegalArgumentException if order definition has illegal format
     */
    public static NmeOrderDefinition parseSortParam(String order) {
        NmeOrderDefinition orderDefinition;
        if (order == null) {
            return null;
        }
        if (order.contains(":")) {
            // With split(":"), "name:desc" gives two parts and is accepted. "a:b:c" gives three
            // parts and is rejected. "name:" loses its trailing empty part and gives one part, so
            // it is rejected too.
            String[] colAndDir = order.split(":");
            if (colAndDir.length == 2) {
                try {
                    // The direction is trimmed and upper-cased, so " Desc" becomes DESC. The
                    // column part is kept as it is and not trimmed.
                    NmeSortType sortType = NmeSortType.valueOf(colAndDir[1].trim().toUpperCase());
                    orderDefinition = new NmeOrderDefinition(colAndDir[0], sortType);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Cannot parse order definition: " + ex.getMessage());
                }
            } else {
                throw new IllegalArgumentException("Cannot parse order definition");
            }
        } else {
            // With no colon, the whole string is taken as the column name and sorting is
            // ascending.
            orderDefinition = new NmeOrderDefinition(order, NmeSortType.ASC);
        }
        return orderDefinition;
    }
    
    /**
     * Translates raw value map with each value eventually containing comma-separated list of values; such values
     * are split into a list.
     * @param search caller input - map of key/value pairs to match exactly
     * @return normalized map with all values as [...] or single values
     */
    public static Map<String, Object> splitMultiValueSearch(Map<String, String> search) {
        // The ListMap keeps the keys in the order they were inserted. A null value would throw a
        // NullPointerException at contains.
        Map<String, Object> ret = new ListMap();
        for (Map.Entry<String, String> e : search.entrySet()) {
            // "a,b" becomes the list [a, b]. Because split drops trailing empty parts, "a,"
            // becomes [a], and "a,,b" becomes [a, , b] with an empty middle element.
            if (e.getValue().contains(",")) {
                String[] qq = e.getValue().split(",");
                ret.put(e.getKey(), Arrays.asList(qq));
            } else {
                ret.put(e.getKey(), e.getValue());
            }
        }
        return ret;
    }

    /**
     * Add standard headers to a response related to REST API caching.
     *
     * @param response response object
     * @param lastModifiedDate last modified date
     */
    public static void addCacheHeaders(HttpServletResponse response, Date lastModifiedDate) {
        // If lastModifiedDate is null, rfcDate returns null and the header is set with a null
        // value.
        response.setHeader("Last-Modified", NmeRestUtil.rfcDate(lastModifiedDate));
        response.setHeader("Cache-Control", "public");
    }

    /**
     * A null list selects every column of the entity. Otherwise each comma-separated name must
     * exist, or the request fails with 400. Names are not trimmed and duplicates are kept.
     */
    public static Collection<INmeColumnBase> getColumns(INmeEntityBase type, String columnList) {
        Collection<INmeColumnBase> cols = new ArrayList<>();
        if (columnList == null) {
            cols.addAll(type.getColumns());
        } else {
            String[] colNames = columnList.split(",");
            for (String colName : colNames) {
                INmeColumnBase col = type.getColumnByName(colName);
                if (col == null) {
                    throw new ResponseException("Column '" + colName + "' for '" + type.getName() + "' does not exists", HttpStatus.BAD_REQUEST);
                }
                cols.add(col);
            }
        }
        return cols;
    }

    /**
     * An unknown relationship name is reported to the client as a 400 error.
     */
    public static INmeMasterRelationship getRelationship(INmeMasterEntity type, String relName) {
        INmeMasterRelationship rel = type.getRelationshipByName(relName);
        if (rel == null) {
            throw new ResponseException("Relationship '" + relName + "' for '" + type.getName() + "' does not exists", HttpStatus.BAD_REQUEST);
        }
        return rel;
    }

    /**
     * A null list means no relationships are selected. Each listed name must exist or the request
     * fails with 400. Names are not trimmed.
     */
    public static Collection<INmeInstanceRelationship> getRelationships(INmeInstanceEntity type, String relationshipList) {
        if (relationshipList == null) {
            return Collections.emptyList();
        }
        Collection<INmeInstanceRelationship> rels = new ArrayList<>();
        String[] relNames = relationshipList.split(",");
        for (String relName : relNames) {
            INmeInstanceRelationship rel = type.getRelationshipByName(relName);
            if (rel == null) {
                throw new ResponseException("Relationship '" + relName + "' for '" + type.getName() + "' does not exists", HttpStatus.BAD_REQUEST);
            }
            rels.add(rel);
        }
        return rels;
    }

    /**
     * Creates a map object from given record containing only given columns, where some values can be converted to nicer
     * (but still robust) values; date values are converted to ISO format.
     *
     * @param record db record
     * @param cols columns of the record
     * @return map-like object for serialization
     */
    public static Map<String, Object> buildRecord(INmeRecordBase record, Collection<? extends INmeColumnBase> cols) {
        Map<String, Object> attributes = new ListMap();
        for (INmeColumnBase col : cols) {
            String name = col.getName();
            // The id column is left out of the attributes because createMasterRecord puts the
            // record id into the metadata instead.
            if (name.equals("id")) {
                continue;
            }
            Object value = record.getValue(name);
            // Null values are skipped unless the runtime parameter asks for nulls to be returned.
            if (!RETURN_NULLS && value == null) {
                continue;
            }
            if (value instanceof Date) {
                attributes.put(name, isoDate((Date) value));
            } else {
                attributes.put(name, value);
            }
        }
        return attributes;
    }

    /**
     * Keys with null values are left out, so the absence of a key means "no value".
     */
    public static void maybePut(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }

    public static void maybePutDate(Map<String, Object> map, String name, Date value) {
        if (value != null) {
            map.put(name, isoDate(value));
        }
    }

    /**
     * Processes single value of criteria in simple search by ID or origin so it can be added to relational condition.
     * <p>
     * If a string column is detected and string value contains a star ('*') it is treated as LIKE condition otherwise
     * if given value has string type it is converted to the type of the column and used as EQUALS condition.
     *
     * @param value value of condition
     * @param col column used for value
     * @return processed value
     */
    public static Object processOneParamValue(Object value, INmeColumnBase col) {
        // The value is converted first, so for date columns an unparseable string ends up as null
        // and the condition is dropped.
        value = NmeRestUtil.parseInputValue(value, col.getType());
        if (value == null) {
            return null;
        }
        // wildcard search
        if (col.getType() == EntityColumnType.STRING && ((String) value).indexOf('*') >= 0) {
            return new NmeRelationalCondition(NmeRelationalOperator.LIKE, value);
        }
        return value;
    }

    /**
     * The output contains type, metadata and attributes. Virtual instance records also get origin
     * and sourceSystem in the metadata. Date and tid fields whose values are null are left out.
     */
    public static Map<String, Object> createMasterRecord(INmeMasterEntity type, Collection<? extends INmeColumnBase> cols, INmeMasterRecord record) {
        Map<String, Object> root = new ListMap();
        root.put("type", type.getName());
        Map<String, Object> metadata = new ListMap();

        metadata.put("id", record.getId());
        if (record instanceof NmeVirtualInstanceMasterRecord) {
            NmeVirtualInstanceMasterRecord instanceRecord = (NmeVirtualInstanceMasterRecord) record;
            metadata.put("origin", instanceRecord.getInstanceOriginId().getName());
            metadata.put("sourceSystem", instanceRecord.getInstanceOriginId().getSystem().getName());
        }
        metadata.put("active", record.isActive());
        INmeRecordMetadata recordMetadata = record.getMetadata();
        maybePutDate(metadata, "creationDate", recordMetadata.getCreationDate());
        maybePutDate(metadata, "lastUpdateDate", recordMetadata.getLastUpdateDate());
        maybePutDate(metadata, "deletionDate", recordMetadata.getDeletionDate());
        maybePutDate(metadata, "activationDate", recordMetadata.getActivationDate());
        maybePutDate(metadata, "deactivationDate", recordMetadata.getDeactivationDate());
        maybePut(metadata, "creationTid", recordMetadata.getCreationTid());
        maybePut(metadata, "lastUpdateTid", recordMetadata.getLastUpdateTid());
        maybePut(metadata, "deletionTid", recordMetadata.getDeletionTid());
        maybePut(metadata, "activationTid", recordMetadata.getActivationTid());
        maybePut(metadata, "deactivationTid", recordMetadata.getDeactivationTid());
        root.put("metadata", metadata);
        root.put("attributes", buildRecord(record, cols));
        return root;
    }

    /**
     * Expands master record by related records, which are chosen by the relationship selector parsed from {@code arg}.
     *
     * @param arg relationships selector for records
     * @param rec master record to expand
     * @param root root Map-like object to append related records
     * @param id user identity, used for security
     * @param recordService service used to secure entities of related records
     * @throws NmeException if relationship traversing failed
     */
    public static void expandRecordRelationships(String arg, INmeMasterRecord rec, Map<String, Object> root, IIdentity id, MasterService recordService) throws NmeException {
        if (arg == null) {
            return;
        }
        // The selector text is parsed once, and then the whole tree of related records is walked
        // from this record.
        IRelationshipSelector relSel = RelationshipSelector.parse(arg);
        appendRelRecords(rec, root, relSel, id, recordService);
    }

    private static void appendRelRecords(INmeMasterRecord rec, Map<String, Object> root, IRelationshipSelector selector, IIdentity id, MasterService recordService) throws NmeException {
        INmeMasterEntity type = rec.getEntity();
        // NO_SELECTOR ends the recursion, so only the selected branches are expanded.
        if (selector == IRelationshipSelector.NO_SELECTOR) {
            return;
        }
        Map<String, Object> relationships = new ListMap();
        for (INmeMasterRelationship rel : type.getRelationships()) {
            String relName = rel.getName();
            if (selector.isSelectedRelationship(relName)) {
                List<Map<String, Object>> relatedRecords = new ArrayList<>();
                // The list is registered before it is filled, so a selected relationship shows up
                // even when it has no records.
                relationships.put(relName, relatedRecords);
                IRelationshipSelector childSelector = selector.createChildSelector(relName);
                // Each relationship traversal is capped at DEFAULT_RELATIONSHIP_SIZE (10000)
                // records.
                for (INmeMasterRecord relRec : rel.traverse(rec, NmeRestUtil.DEFAULT_RELATIONSHIP_SIZE)) {
                    if (!childSelector.isAcceptedRecord(relRec)) {
                        continue;
                    }
                    // The secured entity supplies both the type name and the columns that are
                    // output for the related record.
                    INmeMasterEntity securedType = recordService.secureEntity(relRec.getEntity(), id);
                    Map<String, Object> recordRel = NmeRestUtil.createMasterRecord(securedType, securedType.getColumns(), relRec);
                    relatedRecords.add(recordRel);
                    // Each record recurses with its child selector, so the depth of the output
                    // follows how deeply the selector is nested.
                    appendRelRecords(relRec, recordRel, childSelector, id, recordService);
                }
            }
        }
        // The "relationships" key is added only when at least one relationship was selected.
        if (relationships.size() > 0) {
            root.put("relationships", relationships);
        }
    }
}
