/*
 * Wraps a master entity so callers see only the columns that the read restrictions allow, plus the
 * override columns of those visible columns. The constructor fills both maps in a single pass over
 * the delegate's columns, and neither map changes afterwards. Column lookups, the column count and
 * the override columns are answered from these maps. Views, relationships, actions, life cycle,
 * consolidation, authoring and tables are taken from the delegate unfiltered.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterExternalRelationship;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.related.INmeRelatedRecordResolver;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Secured entity - filters columns based on the restrictions
 */
public class NmeSecuredMasterEntity implements INmeMasterEntity {

	private final INmeMasterEntity delegate;
	private final IIdentity identity;
	private final INmeSecurity security; 
	
	/**
	 * Visible columns keyed by exact name, in the delegate's column order; empty under NO_ACCESS.
	 */
	private final Map<String, INmeMasterColumn> columns;
	/**
	 * Override columns of the visible columns, filled in the constructor.
	 */
	private final CaseInsensitiveKeyMap<NmeOverrideColumn> overrideColumns = new CaseInsensitiveKeyMap<NmeOverrideColumn>();
	
	public NmeSecuredMasterEntity(INmeMasterEntity type, INmeSecurity security, IIdentity identity, INmeSecurityReadRestrictions restrictions)  {
		this.delegate = type;
		this.identity = identity;
		this.security = security;		
		
		columns = new LinkedHashMap<String, INmeMasterColumn>();
		// NO_ACCESS is compared by reference and leaves both maps empty.
		if (restrictions != INmeSecurityReadRestrictions.NO_ACCESS) { 
			for (INmeMasterColumn column : type.getColumns()) {
				final String name = column.getName();
				// ALL_COLUMNS is a reference sentinel; any other restriction keeps a column only
				// if its name is in the set, for example columns a, b with restriction {b} keep
				// only b.
				if (restrictions.getColumns() != INmeSecurityReadRestrictions.ALL_COLUMNS && !restrictions.getColumns().contains(name)) {
					continue;
				}
				columns.put(name, column);
				// Override columns are looked up only for names that passed the filter, so hidden
				// columns never add entries to overrideColumns.
				final NmeOverrideColumn overrideColumn = type.getOverrideColumnByName(name);
				if (overrideColumn != null) {
					overrideColumns.put(name, overrideColumn);
				}
			}
		}
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public int getColumnCount() {
		// Counts visible columns only.
		return columns.size();
	}

	@Override
	public EntityUsageType getEntityUsage() {
		return delegate.getEntityUsage();
	}

	@Override
	public INmeMasterColumn getColumnByName(String name) {
		// Exact-name lookup; null for hidden or unknown names alike.
		return columns.get(name);
	}

	@Override
	public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
		return delegate.getEngineColumnAccessor(engineColumnName);
	}

	@Override
	public Collection<INmeMasterColumn> getColumns() {
		return columns.values();
	}

	@Override
	public INmeMasterView getView() {
		return delegate.getView();
	}

	@Override
	public Collection<INmeMasterRelationship> getRelationships() {
		return delegate.getRelationships();
	}

	@Override
	public INmeMasterRelationship getRelationshipByName(String name) {
		return delegate.getRelationshipByName(name);
	}

	@Override
	public Collection<INmeConsolidationAction> getConsolidationActions() {
		return delegate.getConsolidationActions();
	}

	@Override
	public INmeConsolidationAction getValidateAction() {
		return delegate.getValidateAction();
	}

	@Override
	public INmePersistentTable getTable() {
		return delegate.getTable();
	}

	@Override
	public Collection<NmeOverrideColumn> getOverrideColumns() {
		// Only the delegate's override columns of visible columns are exposed through this method.
		return overrideColumns.values();
	}

	@Override
	public NmeOverrideColumn getOverrideColumnByName(String name) {
		// Checks visibility against the exact-name column map and then asks the delegate, rather
		// than reading the cached override map.
		if (columns.containsKey(name)) {
			return delegate.getOverrideColumnByName(name);
		} else {
			return null;
		}
	}

	@Override
	public boolean isColumnDirectlyOverrideable(String name) {
		// Not filtered: answers for hidden names too.
		return delegate.isColumnDirectlyOverrideable(name);
	}

	@Override
	public Collection<String> getForeignKeyColumnsToIds() {
		// Returned from the delegate without visibility filtering.
		return delegate.getForeignKeyColumnsToIds();
	}

	@Override
	public NmeEntityId getEntityId() {
		return delegate.getEntityId();
	}

	@Override
	public INmeMasterExternalRelationship getExternalRelationshipByName(String name) {
		return delegate.getExternalRelationshipByName(name);
	}

	@Override
	public Collection<INmeMasterExternalRelationship> getExternalRelationships() {
		return delegate.getExternalRelationships();
	}

	@Override
	public MasterEntityType getMasterType() {
		return delegate.getMasterType();
	}

	@Override
	public INmeMasterLifeCycleConfig.INmeMasterLifeCycle getLifeCycle() {
		return delegate.getLifeCycle();
	}

	@Override
	public void setRestartColumns(Set<String> columnNames) {
		// Names are passed to the delegate unchanged; no visibility filter is applied here.
		delegate.setRestartColumns(columnNames);
	}

	@Override
	public INmeRelatedRecordResolver getRelatedRecordResolver() {
		return delegate.getRelatedRecordResolver();
	}

	@Override
	public INmeMasterEntity.INmeMasterConsolidation getConsolidation() {
		return delegate.getConsolidation();
	}

	@Override
	public INmeMasterEntity.INmeMasterAuthoring getAuthoring() {
		return delegate.getAuthoring();
	}

	@Override
	public INmeOverridableEntity.INmeOverridable getOverridable() {
		return delegate.getOverridable();
	}

	@Override
	public INmePersistentTable getOverrideTable() {
		return delegate.getOverrideTable();
	}

}
