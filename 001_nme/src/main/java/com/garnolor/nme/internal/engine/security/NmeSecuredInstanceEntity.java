/*
 * Wraps an instance entity so callers see only the columns that the given read restrictions allow.
 * The constructor builds the visible column map once, in the delegate's column order, and derives
 * the restart columns from it. Column lookups, the column count and override-column lookups are
 * answered from that map. Origin ids, relationships, actions, matchings, master entities and
 * tables pass straight through to the delegate unfiltered.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Secured entity - filters columns based on the restrictions
 */
public class NmeSecuredInstanceEntity implements INmeInstanceEntity {

	private final INmeInstanceEntity delegate;
	private final IIdentity identity;
	private final INmeSecurity security; 
	
	/**
	 * Visible columns keyed by their exact name; the LinkedHashMap keeps the delegate's column
	 * order, and the map is not changed after the constructor returns.
	 */
	private final Map<String,INmeInstanceColumn> columns;
	private final List<INmeInstanceColumn> restartColumns;
	
	public NmeSecuredInstanceEntity(INmeInstanceEntity type, INmeSecurity security, IIdentity identity, INmeSecurityReadRestrictions restrictions)  {
		this.delegate = type;
		this.identity = identity;
		this.security = security;		
		
		columns = new LinkedHashMap<String, INmeInstanceColumn>();
		// NO_ACCESS is compared by reference and leaves the map empty, so the column count is 0
		// and every column lookup returns null.
		if (restrictions != INmeSecurityReadRestrictions.NO_ACCESS) { 
			for (INmeInstanceColumn column : type.getColumns()) {
				final String name = column.getName();
				// ALL_COLUMNS is a sentinel compared by reference; any other restriction keeps a
				// column only if its name is in the set, for example columns a, b, c with
				// restriction {a, c} give a map of a then c.
				if (restrictions.getColumns() != INmeSecurityReadRestrictions.ALL_COLUMNS && !restrictions.getColumns().contains(name)) {
					continue;
				}
				columns.put(name, column);
			}
		}
		
		restartColumns = new ArrayList<INmeInstanceColumn>();
		// Must run after the column map is filled, because restart columns are kept only when
		// visible; they stay in the delegate's restart order.
		for (INmeInstanceColumn column : type.getRestartColumns()) {
			if (columns.containsKey(column.getName())) {
				restartColumns.add(column);
			}
		}
		
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public int getColumnCount() {
		// Counts visible columns only, so it can be smaller than the delegate's count.
		return columns.size();
	}

	@Override
	public EntityUsageType getEntityUsage() {
		return delegate.getEntityUsage();
	}

	@Override
	public Collection<INmeOriginId> getOriginIds() {
		return delegate.getOriginIds();
	}

	@Override
	public INmeOriginId getOriginIdByName(String name) {
		return delegate.getOriginIdByName(name);
	}

	@Override
	public INmeOriginId getOriginIdByCode(long code) {
		return delegate.getOriginIdByCode(code);
	}

	@Override
	public INmeInstanceColumn getColumnByName(String name) {
		// Returns null for both hidden and unknown names, so callers cannot tell the two apart.
		return columns.get(name);
	}

	@Override
	public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
		return delegate.getEngineColumnAccessor(engineColumnName);
	}

	@Override
	public Collection<INmeInstanceColumn> getColumns() {
		// A view of the map's values, in the same order as the map.
		return columns.values();
	}

	@Override
	public INmeInstanceRelationship getRelationshipByName(String name) {
		return delegate.getRelationshipByName(name);
	}

	@Override
	public Collection<INmeInstanceRelationship> getRelationships() {
		return delegate.getRelationships();
	}

	@Override
	public boolean hasMaster() {
		return delegate.hasMaster();
	}

	@Override
	public INmeMatchProposalEntity getMatchProposalEntity(INmeMatchingOperation.INmeMatchingColumns matching) {
		return delegate.getMatchProposalEntity(matching);
	}

	@Override
	public Collection<INmeConsolidationAction> getConsolidationActions() {
		return delegate.getConsolidationActions();
	}

	@Override
	public INmeConsolidationAction getCleanseAction() {
		return delegate.getCleanseAction();
	}

	@Override
	public INmeConsolidationAction getMatchAction() {
		return delegate.getMatchAction();
	}

	@Override
	public INmeConsolidationAction getAggregatingAction() {
		return delegate.getAggregatingAction();
	}

	@Override
	public INmeMatchingOperation.INmeMatchingColumns[] getMatchings() {
		return delegate.getMatchings();
	}

	@Override
	public INmeMatchingOperation.INmeMatchingColumns getMatching(String groupingColumn) {
		return delegate.getMatching(groupingColumn);
	}

	@Override
	public INmeMatchingOperation getMatchingOperation() {
		return delegate.getMatchingOperation();
	}

	@Override
	public void addMasterEntity(INmeMasterEntity masterType) {
		delegate.addMasterEntity(masterType);
	}

	@Override
	public Collection<INmeMasterEntity> getMasterEntities() {
		return delegate.getMasterEntities();
	}

	@Override
	public Collection<INmeMasterEntity> getMasterEntity(String matchingName) {
		return delegate.getMasterEntity(matchingName);
	}

	@Override
	public INmePersistentTable getTable() {
		return delegate.getTable();
	}

	@Override
	public List<INmeInstanceColumn> getRestartColumns() {
		// Returns the internal list itself, so callers share it with this entity.
		return restartColumns;
	}

	@Override
	public Collection<NmeOverrideColumn> getOverrideColumns() {
		// Filtered by visibility, like getOverrideColumnByName below.
		List<NmeOverrideColumn> result = new ArrayList<NmeOverrideColumn>();
		// Walks the visible names in column order and asks the delegate for each one; names that
		// have no override column are skipped.
		for (String name : columns.keySet()) {
			NmeOverrideColumn override = delegate.getOverrideColumnByName(name);
			if (override != null) {
				result.add(override);
			}
		}
		return result;
	}

	@Override
	public NmeOverrideColumn getOverrideColumnByName(String name) {
		// A hidden name gives null, just as a visible name without an override column does.
		if (columns.containsKey(name)) {
			return delegate.getOverrideColumnByName(name);
		} else {
			return null;
		}
	}

	@Override
	public INmePersistentTable getKeyTable(String name) {
		return delegate.getKeyTable(name);
	}	
	
	@Override
	public int getKeyTableIndex(String name) {
		return delegate.getKeyTableIndex(name);
	}

	@Override
	public int getKeyColumnSize() {
		return delegate.getKeyColumnSize();
	}

	@Override
	public INmePersistentTable getOverrideTable() {
		return delegate.getOverrideTable();
	}

	@Override
	public boolean isColumnDirectlyOverrideable(String name) {
		// Not filtered: answers for hidden column names as well.
		return delegate.isColumnDirectlyOverrideable(name);
	}

	@Override
	public List<INmeInstanceColumn> getSourceColumns() {
		return delegate.getSourceColumns();
	}

	@Override
	public NmeEntityId getEntityId() {
		return delegate.getEntityId();
	}

	@Override
	public INmeOverridableEntity.INmeOverridable getOverridable() {
		return delegate.getOverridable();
	}

	
}
