/*
 * Builds an audit filter that audits reads of records whose entity is in a configured list. For
 * each configured entry, createFilter requires a name and a layer, plus a master view when the
 * layer is master. It then resolves the entry through the data model and adds the result to a set
 * that the returned filter keeps. Entries that the data model cannot find are logged as warnings
 * and left out, so the filter can end up empty and audit no reads.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;
import com.garnolor.nme.internal.engine.model.beans.NmeEntityIdBean;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Audit READ operations for specified entities
 */
public class ReadEntities implements INmeAuditFilterConfig {

	/**
	 * Entity references from configuration; they must be set before createFilter, because the loop
	 * there iterates over this array without a null check.
	 */
	private NmeEntityIdBean[] entities;
	
	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) throws NmeConfigException {
		
		Set<INmeEntityBase> types = new HashSet<INmeEntityBase>();
		// Blank names or layers count as missing, because trimToNull turns whitespace into null
		// before the assertion.
		for (NmeEntityIdBean entity : entities) {
			NmeConfigUtil.assertNotNull(StringUtil.trimToNull(entity.getName()), 
					MessageFormat.format("{0} is missing name attribute", this.getClass()), configCtx);
			NmeConfigUtil.assertNotNull(StringUtil.trimToNull(entity.getLayer()),
					MessageFormat.format("{0} is missing layer attribute", this.getClass()), configCtx);
			
			// The layer is compared without regard to case, so "Master" also requires masterView.
			// For other layers, masterView is passed to findEntity unchecked.
			if ("master".equalsIgnoreCase(entity.getLayer())) {
				NmeConfigUtil.assertNotNull(StringUtil.trimToNull(entity.getMasterView()),
					MessageFormat.format("{0} is missing masterView attribute", this.getClass()), configCtx);				
			}

			// Only a failed lookup is caught, so one unknown entity does not stop the rest.
			// Whatever the assertions above throw lies outside this try and propagates out of
			// createFilter.
			try {
				INmeEntityBase type = dataModel.findEntity(entity.getName(), entity.getLayer(), entity.getMasterView(), configCtx);
				types.add(type);
			}
			catch (NmeConfigException e) {
				configCtx.getLogger().warn(e.getMessage());
			}
		}

		return new ReadEntitiesImpl(types);
	}
	
	/**
	 * Filter for defined entities.
	 */
	private static class ReadEntitiesImpl extends NmeAuditFilterBase {
		
		private final Set<INmeEntityBase> types;
		
		public ReadEntitiesImpl(final Set<INmeEntityBase> types) {
			this.types = types;
		}
		
		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			// A read is audited when the record's entity is in the set, tested with the equals and
			// hashCode of the entity objects. An empty set audits nothing.
			return types.contains(record.getEntity());
		}
		
	}

	public NmeEntityIdBean[] getEntities() {
		return entities;
	}

	public void setEntities(final NmeEntityIdBean[] entities) {
		this.entities = entities;
	}

}
