/*
 * Exposes read-only REST endpoints over the history plugin: a listing of history entities,
 * per-entity column metadata, and the history records of one instance or master record. The
 * listing and metadata responses carry URIs built from the route templates declared here, so a
 * client can go from the listing to metadata and from there to record queries. Record endpoints
 * resolve the entity type, build search parameters, add any from/to/at time filter, read the
 * records in a read transaction ordered by valid-from descending, and convert each record into
 * nested maps. The history model and engine are injected once and only read afterwards.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.ListMap;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryModel;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.core.plugin.history.NmeHistoryTimeQuery;
import com.garnolor.nme.io.DisposableHolder;
import com.garnolor.nme.rest.NmeRestRequest;
import com.garnolor.nme.rest.NmeRestRequestInfo;
import com.garnolor.nme.rest.NmeRestUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Endpoint for history data. <p>
 * Endpoint specification available at {@link #intro(HttpServletRequest) }. 
 */
@RestController
public class HistoryController extends NmeRestControllerBase {

//====================================================================
// Class constants
//====================================================================

	private static final String BASE_URI = "/history";

	/**
	 * Route templates; the metadata responses expand these same constants, so changing one changes
	 * both the mapped path and the URIs handed to clients.
	 */
	private static final String INSTANCE_ENTITY_METADARA_URI = "/instance//{typeName}/history/metadata";
	private static final String INSTANCE_RECORD_URI = "/instance//{typeName}/{id}/history";
	private static final String INSTANCE_RECORD_SOURCE_URI = "/instance//{typeName}/{origin}/{sourceId}/history";

	/**
	 * Master routes carry the master view name as well as the type name, because a master type is
	 * resolved inside its view.
	 */
	private static final String MASTER_ENTITY_METADATA_URI = "/master//{viewName}/{typeName}/history/metadata";
	private static final String MASTER_RECORD_URI = "/master//{viewName}/{typeName}/{id}/history";

	/**
	 * Column names used as search parameter keys; id-based endpoints search on the id column, the
	 * source endpoint on origin plus source id.
	 */
	private static final String COL_SOURCE_ID = "source_id";
	private static final String COL_ID = "id";
	private static final String COL_ORIGIN = "eng_origin";
	
	/** Order by valid_from, descending */
	private static final NmeOrderDefinition ORDER_BY_VALID_FROM = new NmeOrderDefinition( "eng_valid_from", NmeSortType.DESC );
	
//====================================================================
// Instance state
//====================================================================

	/** Maximum number of history records returned. Configurable. */
	private final int rangeMaxCount;

	/**
	 * Source of the history model for every request; the model is fetched again on each call
	 * rather than cached here.
	 */
	private final INmeHistory history;
	/**
	 * Used only by masterRecord to resolve master views and master entities from the engine data
	 * model.
	 */
	private final INmeEngine engine;

//====================================================================
// Creation
//====================================================================

	@Autowired
	public HistoryController(IServerConfig serverConfig, INmeEngine engine, INmeHistory history) throws Exception {
		// Reads the range limit once at construction, so later changes to the runtime parameter do
		// not affect an existing controller.
		super( serverConfig );
		this.rangeMaxCount = NmeRuntimeParameters.SERVICES_RANGE_MAX_COUNT.getValue();
		this.history = history;
		this.engine = engine;
	}

//====================================================================
// Service methods
//====================================================================

	/**
	 * Return all history tables with reference to their metadata.
	 * 
	 * GET /history
	 * 
	 * @return Map with single root key entities.
	 * Value is list of maps all with a name and uri key. Uri can be used to retrieve metadata.
	 */
	@GetMapping( value = BASE_URI )
	@ResponseBody
	public Object intro( HttpServletRequest httpRequest ) {
		// The request wrapper supplies the URI builder relative to the base path, so the listed
		// metadata URIs point back into this service.
		NmeRestRequest request = new NmeRestRequest( httpRequest, getBasePath( httpRequest ) );

		Map<String, Object> root = new ListMap<>();
		List<Map<String, Object>> entities = new ArrayList<>();
		root.put( "entities", entities );

		// Instance entities link by their own name; every other entity is cast to a master history
		// entity and linked by the master view name and master entity name, the two variables in
		// the master metadata template.
		for ( INmeHistoryEntity type : history.getModel().getEntities() ) {
			Map<String, Object> entity = new ListMap<>();
			entity.put( "name", type.getName() );

			if ( type.isInstance() ) {
				entity.put( "uri", request.uri( INSTANCE_ENTITY_METADARA_URI ).buildAndExpand( type.getName() ).toUriString() );
			} else {
				INmeHistoryMasterEntity me = (INmeHistoryMasterEntity) type;
				entity.put( "uri", request.uri( MASTER_ENTITY_METADATA_URI ).buildAndExpand( me.getEntity().getView().getName(), me.getEntity().getName() ).toUriString() );
			}
			entities.add( entity );
		}

		return root;
	}

	/**
	 * Return instance entity metadata.
	 * 
	 * @param typeName history entity name
	 * @return metadata object
	 * @throws NmeException when the history type is not found
	 */
	@RequestMapping( value = INSTANCE_ENTITY_METADARA_URI, method = RequestMethod.GET )
	@ResponseBody
	public Map<String, Object> instanceEntity( @PathVariable( "typeName" ) String typeName, HttpServletRequest request ) throws NmeException {
		// Instance metadata uses the path type name directly as the history entity lookup key.
		return entityInfo( request, typeName );
	}

	/**
	 * Return master entitity metadata.
	 * 
	 * @param viewName NME master view name
	 * @param typeName history entity name
	 * @return metadata object
	 * @throws NmeException when the history type is not found
	 */
	@RequestMapping( value = MASTER_ENTITY_METADATA_URI, method = RequestMethod.GET )
	@ResponseBody
	public Map<String, Object> masterEntity( @PathVariable( "viewName" ) String viewName, @PathVariable( "typeName" ) String typeName, HttpServletRequest request ) throws NmeException {
		// The lookup key is the type name immediately followed by the view name, e.g. type
		// "person" in view "crm" is looked up as "personcrm".
		return entityInfo( request, typeName + viewName );
	}

	/**
	 * Retrieve instance history records for given NME id.
	 * 
	 * GET /instance//{typeName}/{id}/history
	 * 
	 * @return List of history records
	 * 
	 * @throws NmeException when commit or rollback fails
	 */
	@RequestMapping( value = INSTANCE_RECORD_URI, method = RequestMethod.GET )
	@ResponseBody
	public Object instanceRecordById( @PathVariable( "typeName" ) String typeName, @PathVariable( COL_ID ) Long id, @RequestParam( value = "from", required = false ) String from,
			@RequestParam( value = "to", required = false ) String to, @RequestParam( value = "at", required = false ) String at, HttpServletRequest httpRequest, HttpServletResponse response ) throws NmeException {
		// The time query is parsed before the type lookup, so whatever createTimeQuery does with
		// malformed from/to/at values happens before a missing type is detected.
		NmeHistoryTimeQuery timeQuery = NmeRestUtil.createTimeQuery( from, to, at );
		NmeRestRequest request = new NmeRestRequest( httpRequest, getBasePath( httpRequest ) );
		List<Object> root = new ArrayList<>();

		// The cast assumes the name resolves to an instance history entity; a null result is
		// turned into 404 below.
		INmeHistoryInstanceEntity type = (INmeHistoryInstanceEntity) history.getModel().getHistoryEntity( typeName );
		if ( type == null ) {
			throw new ResponseException( "Cannot find type " + typeName, HttpStatus.NOT_FOUND );
		}

		// Search on the id column only; the time filter, if any, is appended by
		// findInstanceRecordHistory.
		NmeSearchParameters search = new NmeSearchParameters( COL_ID, id );
		List<INmeHistoryInstanceRecord> records = findInstanceRecordHistory( history.getModel(), type, search, timeQuery, request.getIdentity() );

		// With no records the empty list is returned without cache headers, since there is no
		// record to take a valid-to from.
		if ( records.isEmpty() ) {
			return root;
		}
		for ( INmeHistoryInstanceRecord record : records ) {
			root.add( createRecord( type, record ) );
		}

		// Records are ordered by valid-from descending, so the first one is the most recent
		// version and its valid-to is what the cache headers are based on.
		NmeRestUtil.addCacheHeaders( response, records.get( 0 ).getValidTo() );

		return root;
	}

	/**
	 * Retrieve instance history records for given origin and source id.
	 * 
	 * GET /instance//{typeName}/{origin}/{sourceId}/history
	 * 
	 * @return List of history records
	 * 
	 * @throws NmeException when commit or rollback fails
	 */
	@RequestMapping( value = INSTANCE_RECORD_SOURCE_URI, method = RequestMethod.GET )
	@ResponseBody
	public Object instanceRecordBySourceId( @PathVariable( "typeName" ) String typeName, @PathVariable( "origin" ) String origin, @PathVariable( "sourceId" ) String sourceId,
			@RequestParam( value = "from", required = false ) String from, @RequestParam( value = "to", required = false ) String to, @RequestParam( value = "at", required = false ) String at,
			HttpServletRequest httpRequest, HttpServletResponse response ) throws NmeException {
		NmeHistoryTimeQuery timeQuery = NmeRestUtil.createTimeQuery( from, to, at );
		NmeRestRequest request = new NmeRestRequest( httpRequest, getBasePath( httpRequest ) );
		List<Object> root = new ArrayList<>();

		INmeHistoryInstanceEntity type = (INmeHistoryInstanceEntity) history.getModel().getHistoryEntity( typeName );
		if ( type == null ) {
			throw new ResponseException( "Cannot find type " + typeName, HttpStatus.NOT_FOUND );
		}

		// The origin in the path is a name; the search needs the origin's numeric id, so an
		// unknown name becomes 404.
		INmeOriginId originId = type.getEntity().getOriginIdByName( origin );
		if ( originId == null ) {
			throw new ResponseException( "Cannot find origin " + origin + " " + origin, HttpStatus.NOT_FOUND );
		}

		// Both parameters are added to one search, so records must match the origin and the source
		// id together.
		NmeSearchParameters search = new NmeSearchParameters();
		search.addParameter( COL_ORIGIN, Long.valueOf( originId.getNumericId() ) );
		search.addParameter( COL_SOURCE_ID, sourceId );
		List<INmeHistoryInstanceRecord> records = findInstanceRecordHistory( history.getModel(), type, search, timeQuery, request.getIdentity() );

		if ( records.isEmpty() ) {
			return root;
		}
		for ( INmeHistoryInstanceRecord record : records ) {
			root.add( createRecord( type, record ) );
		}

		// As in the id lookup, cache headers come from the valid-to of the newest record, and are
		// set only when at least one record exists.
		NmeRestUtil.addCacheHeaders( response, records.get( 0 ).getValidTo() );

		return root;
	}

	/**
	 * Retrieve master data history records for given master ID.
	 * 
	 * GET /master//{viewName}/{typeName}/{id}/history
	 * 
	 * @return List of history records for given id. Empty if not found. Never null.
	 * 
	 * @throws NmeException when commit or rollback fails
	 */
	@RequestMapping( value = MASTER_RECORD_URI, method = RequestMethod.GET )
	@ResponseBody
	public Object masterRecord( @PathVariable( "viewName" ) String viewName, @PathVariable( "typeName" ) String typeName, @PathVariable( COL_ID ) Long id,
			@RequestParam( value = "from", required = false ) String from, @RequestParam( value = "to", required = false ) String to, @RequestParam( value = "at", required = false ) String at,
			HttpServletRequest httpRequest, HttpServletResponse response ) throws NmeException {
		NmeRestRequest request = new NmeRestRequest( httpRequest, getBasePath( httpRequest ) );
		NmeHistoryTimeQuery timeQuery = NmeRestUtil.createTimeQuery( from, to, at );
		List<Object> root = new ArrayList<>();

		// Resolution runs view, then master entity within that view, then its history entity; each
		// step that yields null stops with 404 naming what was missing.
		INmeMasterView mv = engine.getDataModel().getMasterModel().getMasterView( viewName );
		if ( mv == null ) {
			throw new ResponseException( "Cannot find master view " + viewName, HttpStatus.NOT_FOUND );
		}
		INmeMasterEntity masterType = mv.getEntity( typeName );
		if ( masterType == null ) {
			throw new ResponseException( "Cannot find master type " + typeName, HttpStatus.NOT_FOUND );
		}

		INmeHistoryMasterEntity type = history.getModel().getHistoryEntity( masterType );
		if ( type == null ) {
			throw new ResponseException( "Cannot find history type for " + masterType, HttpStatus.NOT_FOUND );
		}

		NmeSearchParameters search = new NmeSearchParameters( COL_ID, id );
		// Same search shape as the instance id lookup, but read through the master record query of
		// the history transaction.
		List<INmeHistoryMasterRecord> records = findMasterRecordHistory( history.getModel(), type, search, timeQuery, request.getIdentity() );

		if ( records.isEmpty() ) {
			return root;
		}

		for ( INmeHistoryMasterRecord record : records ) {
			root.add( createRecord( type, record ) );
		}

		// Headers are set after all records are converted, from the first record under the
		// valid-from descending order.
		NmeRestUtil.addCacheHeaders( response, records.get( 0 ).getValidTo() );

		return root;

	}

//====================================================================
// Implementation methods
//====================================================================

	private Map<String, Object> entityInfo( HttpServletRequest httpRequest, String typeName ) throws ResponseException {
		NmeRestRequest request = new NmeRestRequest( httpRequest, getBasePath( httpRequest ) );
		Map<String, Object> root = new ListMap<>();

		// Shared by both metadata endpoints; the caller decides the lookup key, and an unknown key
		// gives 404.
		INmeHistoryEntity type = history.getModel().getHistoryEntity( typeName );
		if ( type == null ) {
			throw new ResponseException( "Cannot find type " + typeName, HttpStatus.NOT_FOUND );
		}
		root.put( "name", type.getName() );

		List<Map<String, Object>> columns = new ArrayList<>();
		for ( INmeHistoryEntity.INmeHistoryColumn column : type.getColumns() ) {
			Map<String, Object> col = new ListMap<>();
			col.put( "name", column.getName() );
			col.put( "type", column.getType() );
			// Size is reported only when positive, so columns whose size is zero or negative carry
			// only name and type.
			if ( column.getSize() > 0 ) {
				col.put( "size", column.getSize() );
			}
			columns.add( col );
		}
		root.put( "columns", columns );

		if ( type.isInstance() ) {
			// The remaining template variables are expanded with their own placeholder text, so
			// the returned URI keeps {id}, {origin} and {sourceId} for the client to fill in while
			// the type name is filled in here.
			root.put( "recordByIdUri", request.uri( INSTANCE_RECORD_URI ).buildAndExpand( typeName, "{id}" ).toUriString() );
			root.put( "recordBySourceIdUri", request.uri( INSTANCE_RECORD_SOURCE_URI ).buildAndExpand( typeName, "{origin}", "{sourceId}" ).toUriString() );
		} else {
			// Non-instance entities are treated as master entities; only an id-based record URI
			// exists for them.
			INmeHistoryMasterEntity me = (INmeHistoryMasterEntity) type;
			root.put( "recordByIdUri", request.uri( MASTER_RECORD_URI ).buildAndExpand( me.getEntity().getView().getName(), me.getEntity().getName(), "{id}" ).toUriString() );
		}

		return root;
	}

	private List<INmeHistoryInstanceRecord> findInstanceRecordHistory( INmeHistoryModel model, INmeHistoryInstanceEntity entity, NmeSearchParameters search, NmeHistoryTimeQuery timeQuery,
			IIdentity identity ) throws NmeException {

		// Without a time query the search is left unchanged; otherwise addTo appends the time
		// conditions to the caller's search object, and a rejected query becomes a 400 response.
		if ( timeQuery.hasQuery() ) {
			try {
				timeQuery.addTo( search );
			} catch ( NmeException e ) {
				throw new ResponseException( e.getMessage(), HttpStatus.BAD_REQUEST );
			}
		}

		// query records
		INmeDisposableIterable<INmeHistoryInstanceRecord> recs = null;
		List<INmeHistoryInstanceRecord> records = new ArrayList<>();

		// The transaction is created with the caller's identity wrapped in request info, so the
		// read runs on behalf of the requesting user.
		INmeHistoryReadTransaction transaction = model.createReadTransaction( new NmeRestRequestInfo( identity ) );
		boolean ok = false;
		try {
			try {
				// Reads from offset 0 with rangeMaxCount as the count and the valid-from
				// descending order; every returned record is copied into a list so the iterable
				// can be disposed before returning.
				recs = transaction.findInstanceRecords( entity, search, 0L, rangeMaxCount, ORDER_BY_VALID_FROM );
				for ( INmeHistoryInstanceRecord rec : recs ) {
					records.add( rec );
				}
			} finally {
				// The iterable is disposed before commit whether iteration finished or failed;
				// recs is still null if the find call itself threw, and that null goes to
				// safeDispose.
				DisposableHolder.safeDispose( recs );
			}
			transaction.commit();
			// The ok flag is set only after commit succeeds, so a failed find, iteration, disposal
			// or commit all lead to rollback in the outer finally.
			ok = true;
			return records;
		} finally {
			if ( !ok ) {
				try {
					// Rollback failures are printed and swallowed so the exception that caused the
					// rollback is the one that propagates.
					transaction.rollback();
				} catch ( Throwable t ) {
					// ignore, we are already in error
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same transaction and disposal sequence as findInstanceRecordHistory, differing only in
	 * calling findMasterRecords with master entity and record types.
	 */
	private List<INmeHistoryMasterRecord> findMasterRecordHistory( INmeHistoryModel model, INmeHistoryMasterEntity entity, NmeSearchParameters recordsSearch, NmeHistoryTimeQuery timeQuery,
			IIdentity identity ) throws NmeException {

		// Modifies recordsSearch in place when a time query is present; a rejected time query maps
		// to 400.
		if ( timeQuery.hasQuery() ) {
			try {
				timeQuery.addTo( recordsSearch );
			} catch ( NmeException e ) {
				throw new ResponseException( e.getMessage(), HttpStatus.BAD_REQUEST );
			}
		}

		// query records
		INmeDisposableIterable<INmeHistoryMasterRecord> recs = null;
		List<INmeHistoryMasterRecord> records = new ArrayList<>();

		// The read transaction carries the requester's identity, matching the instance variant.
		INmeHistoryReadTransaction transaction = model.createReadTransaction( new NmeRestRequestInfo( identity ) );
		boolean ok = false;
		try {
			try {
				// Offset 0, at most rangeMaxCount requested, newest valid-from first; the results
				// are copied out before disposal.
				recs = transaction.findMasterRecords( entity, recordsSearch, 0L, rangeMaxCount, ORDER_BY_VALID_FROM );
				for ( INmeHistoryMasterRecord rec : recs ) {
					records.add( rec );
				}
			} finally {
				// Disposal happens before commit and also on failure, with recs possibly still
				// null.
				DisposableHolder.safeDispose( recs );
			}

			// Only a completed commit marks success; any earlier exception, or one from commit
			// itself, leaves ok false and triggers rollback.
			transaction.commit();
			ok = true;
			return records;
		} finally {
			if ( !ok ) {
				try {
					// A failing rollback is printed and ignored so it does not replace the
					// original exception.
					transaction.rollback();
				} catch ( Throwable t ) {
					// ignore, we are already in error
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null dates are left out of the map entirely rather than written as null; non-null ones are
	 * formatted with NmeRestUtil.isoDate.
	 */
	private static void maybePutDate( Map<String, Object> map, String name, Date value ) {
		if ( value != null ) {
			map.put( name, NmeRestUtil.isoDate( value ) );
		}
	}

	/**
	 * Builds the instance record shape: type name, a metadata map with id, origin name, its source
	 * system name, validity dates, active flag and source timestamp, and an attributes map from
	 * the entity's columns.
	 */
	private static Map<String, Object> createRecord( INmeHistoryInstanceEntity entity, INmeHistoryInstanceRecord record ) {
		Map<String, Object> root = new ListMap<>();
		root.put( "type", entity.getName() );

		Map<String, Object> metadata = new ListMap<>();
		root.put( "metadata", metadata );
		metadata.put( "id", record.getId() );
		metadata.put( "origin", record.getOrigin().getName() );
		metadata.put( "sourceSystem", record.getOrigin().getSystem().getName() );
		maybePutDate( metadata, "validFrom", record.getValidFrom() );
		maybePutDate( metadata, "validTo", record.getValidTo() );
		metadata.put( "active", record.isActive() );
		maybePutDate( metadata, "sourceTimestamp", record.getSourceTimestamp() );

		Map<String, Object> attributes = new ListMap<>();
		// Attributes follow the entity's column list; null values are skipped, and Date values
		// become ISO strings so they serialize the same way as the metadata dates.
		for ( INmeHistoryEntity.INmeHistoryColumn column : entity.getColumns() ) {
			String name = column.getName();
			Object value = record.getValue( name );
			if ( value != null ) {
				if ( value instanceof Date ) {
					attributes.put( name, NmeRestUtil.isoDate( (Date) value ) );
				} else {
					attributes.put( name, value );
				}
			}
		}
		root.put( "attributes", attributes );

		return root;
	}

	/**
	 * Master records have the same three-part shape as instance records, but their metadata has no
	 * origin, source system or source timestamp.
	 */
	private static Map<String, Object> createRecord( INmeHistoryMasterEntity entity, INmeHistoryMasterRecord record ) {
		Map<String, Object> root = new ListMap<>();
		root.put( "type", entity.getName() );

		Map<String, Object> metadata = new ListMap<>();
		root.put( "metadata", metadata );
		metadata.put( "id", record.getId() );
		maybePutDate( metadata, "validFrom", record.getValidFrom() );
		maybePutDate( metadata, "validTo", record.getValidTo() );
		metadata.put( "active", record.isActive() );

		Map<String, Object> attributes = new ListMap<>();
		// Attribute conversion matches the instance variant: null column values are omitted and
		// Date values are written through isoDate.
		for ( INmeHistoryEntity.INmeHistoryColumn column : entity.getColumns() ) {
			String name = column.getName();
			Object value = record.getValue( name );
			if ( value != null ) {
				if ( value instanceof Date ) {
					attributes.put( name, NmeRestUtil.isoDate( (Date) value ) );
				} else {
					attributes.put( name, value );
				}
			}
		}
		root.put( "attributes", attributes );

		return root;
	}

}
