/*
 * Builds an audit filter for record reads on the instance layer, optionally narrowed to named
 * source systems. With no names configured, createFilter returns a filter that audits every
 * instance record. Otherwise it resolves each name through the data model's instance layer, warns
 * about unknown names, and returns a filter that compares the origin system of each read record
 * with either one system or a set of them. In all three filters, a record that is not an instance
 * record is never audited.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.trans.INmeInstanceRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Audit READ operations on Instance Layer and given Source Systems
 */
public class ReadInstanceLayer implements INmeAuditFilterConfig {

	/**
	 * Source system names from configuration; null or empty means every source system.
	 */
	private String[] sourceSystems;
	
	public String[] getSourceSystems() {
		return sourceSystems;
	}

	public void setSourceSystems(final String[] sourceSystems) {
		this.sourceSystems = sourceSystems;
	}

	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
		
		// all instance records
		if (sourceSystems == null || sourceSystems.length < 1) {
			// No names configured: every instance record is audited, whatever system it came from.
			return new NmeReadLayerInstanceImpl();
		}
		
		// prepare source systems
		Set<INmeSourceSystem> ssSet = new HashSet<INmeSourceSystem>();
		for (String sysName : sourceSystems) {
			INmeSourceSystem system = dataModel.getInstanceLayer().getSourceSystemByName(sysName);
			if (system == null) {
				// An unknown name is skipped with a warning and does not stop filter creation.
				configCtx.getLogger().warn(MessageFormat.format("{0} referenced sourceSystem {1} does not exist", this.getClass(), sysName));
			}
			else {
				ssSet.add(system);
			}
		}
		// With exactly one resolved system, the filter compares that single object instead of
		// keeping a set.
		if (ssSet.size() == 1) {
			return new NmeReadLayerInstanceSystemImpl(ssSet.iterator().next());
		}
		else {
			// Reached with two or more systems, and also with zero when every name was unknown. An
			// empty set then audits no instance reads, the opposite of the unconfigured case
			// above.
			return new NmeReadLayerInstanceSystemsImpl(ssSet);
		}
	}
	
	/**
	 * Audit all READ operations on Instance Layer.
	 */
	private static class NmeReadLayerInstanceImpl extends NmeAuditFilterBase {

		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			// Audits any read whose record is an instance record and ignores every other record
			// type.
			return (record instanceof INmeInstanceRecord);
		}
	}

	/**
	 * Audit READ operations on Instance Layer and given Source System
	 */
	private static class NmeReadLayerInstanceSystemImpl extends NmeAuditFilterBase {

		private final INmeSourceSystem system;

		public NmeReadLayerInstanceSystemImpl(final INmeSourceSystem system) {
			this.system = system;
		}
		
		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			if (record instanceof INmeInstanceRecord) {
				// Uses ==, so it matches only the very object returned by getSourceSystemByName,
				// not an equal but distinct one.
				return ((INmeInstanceRecord)record).getOriginId().getSystem() == system;
			}
			return false;
		}

	}

	/**
	 * Audit READ operations on Instance Layer and given Source Systems
	 */
	private static class NmeReadLayerInstanceSystemsImpl extends NmeAuditFilterBase {

		private final Set<INmeSourceSystem> systems;

		public NmeReadLayerInstanceSystemsImpl(final Set<INmeSourceSystem> systems) {
			this.systems = systems;
		}
		
		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			if (record instanceof INmeInstanceRecord) {
				// Uses set membership, that is equals and hashCode, unlike the == test in the
				// single-system filter.
				return systems.contains(((INmeInstanceRecord)record).getOriginId().getSystem());
			}
			return false;
		}

	}
}
