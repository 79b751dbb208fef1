/*
 * Grants read access to instance-layer entities, optionally limited to records from configured
 * source systems; every other entity type is denied. validate resolves the configured system names
 * against the instance layer and picks one shared restriction, which getReadEntityRestrictions
 * returns for every instance entity, so validate must run first. Record filtering is expressed as
 * search parameters on the eng_source_system pseudo-column.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.services.INmeServiceExecutor;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Permission for reading of instance layer, defined by source systems. When no source systems are defined, everything is allowed.
 *
 */
public class ReadInstanceLayer extends NmePermissionConfigBase implements INmePermissionConfig {

	private String[] sourceSystems = new String[0];

	/**
	 * Chosen by validate; null before it runs.
	 */
	private INmeSecurityReadRestrictions restrictions;

	public String[] getSourceSystems() {
		return sourceSystems;
	}

	public void setSourceSystems(String[] sourceSystems) {
		this.sourceSystems = sourceSystems;
	}

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) {
		// A set is used, so a name listed twice counts once: "A","A" yields one system and the
		// single-system restriction.
		Set<INmeSourceSystem> systemSet = new HashSet<>();
		// Unknown systems are only logged; if every name is unknown, the set stays empty and
		// access is denied.
		for (String systemName : sourceSystems) {
			INmeSourceSystem system = dataModel.getInstanceLayer().getSourceSystemByName(systemName);
			if (system == null) {
				configCtx.getLogger().warn(MessageFormat.format("{0} referenced sourceSystem {1} does not exist", this.getClass(), systemName));
			} else {
				systemSet.add(system);
			}
		}
		// The configured count is checked first. An empty list means FULL_ACCESS, while names that
		// all fail to resolve mean NO_ACCESS. With "A","B" where only A exists, the set holds one
		// system and reads are filtered to eng_source_system A.
		if (sourceSystems.length == 0) {
			this.restrictions = INmeSecurityReadRestrictions.FULL_ACCESS;
		} else if (systemSet.isEmpty()) {
			this.restrictions = INmeSecurityReadRestrictions.NO_ACCESS;
		} else if (systemSet.size() == 1) {
			this.restrictions = new NmeSourceSystemRestriction(systemSet.iterator().next());
		} else {
			this.restrictions = new NmeSourceSystemsRestriction(systemSet);
		}
	}

	@Override
	public INmeSecurityReadRestrictions getReadEntityRestrictions(INmeEntityBase type) {
		if (type instanceof INmeInstanceEntity) {
			return restrictions;
		} else {
			return INmeSecurityReadRestrictions.NO_ACCESS;
		}
	}

	/**
	 * Filters records to one source system by matching its name on eng_source_system, with no
	 * column limits.
	 */
	private static class NmeSourceSystemRestriction implements INmeSecurityReadRestrictions {

		private final NmeSearchParameters search;

		public NmeSourceSystemRestriction(INmeSourceSystem system) {
			this.search = new NmeSearchParameters("eng_source_system", system.getName());
		}

		@Override
		public Set<String> getColumns() {
			return INmeSecurityReadRestrictions.ALL_COLUMNS;
		}

		@Override
		public NmeSearchParameters getRecordRestrictions() {
			return search;
		}
	}

	private static class NmeSourceSystemsRestriction implements INmeSecurityReadRestrictions {

		private final NmeSearchParameters search;

		public NmeSourceSystemsRestriction(Iterable<INmeSourceSystem> systems) {
			// OR joins the per-system parameters, so a record from any listed system passes; for
			// systems A and B the filter is eng_source_system A or B.
			this.search = new NmeSearchParameters(NmeLogicalOperator.OR);
			for (INmeSourceSystem system : systems) {
				this.search.addParameter("eng_source_system", system.getName());
			}
		}

		@Override
		public Set<String> getColumns() {
			return INmeSecurityReadRestrictions.ALL_COLUMNS;
		}

		@Override
		public NmeSearchParameters getRecordRestrictions() {
			return search;
		}
	}
}
