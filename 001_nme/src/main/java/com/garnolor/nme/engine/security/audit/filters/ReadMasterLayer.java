/*
 * Builds an audit filter for record reads on the master layer, optionally narrowed to named master
 * views. With no views configured, createFilter returns a filter that audits every master record.
 * Otherwise it resolves each name through the data model's master model, warns about unknown
 * names, and returns a filter that compares the view of each read record's entity with one view or
 * a set of them. Records that are not master records are never audited.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Audit READ operations on Master Layer
 */
public class ReadMasterLayer implements INmeAuditFilterConfig {

	/**
	 * Master view names from configuration; null or empty means every master view.
	 */
	private String[] masterViews;
	
	public String[] getMasterViews() {
		return masterViews;
	}

	public void setMasterViews(final String[] masterViews) {
		this.masterViews = masterViews;
	}

	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) {
		
		// all master views
		if (masterViews == null || masterViews.length < 1) {
			// No views configured: any master record read is audited.
			return new NmeReadMasterLayerImpl();
		}
		
		// prepare master views
		Set<INmeMasterView> mvSet = new HashSet<INmeMasterView>();
		for (String mvName : masterViews) {
			INmeMasterView mv = dataModel.getMasterModel().getMasterView(mvName);
			if (mv == null) {
				// An unknown view name is skipped with a warning, not treated as a configuration
				// error.
				configCtx.getLogger().warn(MessageFormat.format("{0} referenced masterView {1} does not exist", this.getClass(), mvName));
			}
			else {
				mvSet.add(mv);
			}
		}
		// With exactly one resolved view, the filter compares that single object instead of
		// keeping a set.
		if (mvSet.size() == 1) {
			return new NmeReadMasterLayerViewImpl(mvSet.iterator().next());
		}
		else {
			// Reached with several views, or with none when every name was unknown. An empty set
			// audits no master reads, unlike the unconfigured case.
			return new NmeReadMasterLayerViewsImpl(mvSet);
		}
	}
	
	/**
	 * Implementation for all master records
	 */
	private static class NmeReadMasterLayerImpl extends NmeAuditFilterBase {

		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			// Audits any read whose record is a master record, regardless of view.
			return (record instanceof INmeMasterRecord);
		}
	}

	/**
	 * Implementation with a single defined master view
	 */
	private static class NmeReadMasterLayerViewImpl extends NmeAuditFilterBase {

		private final INmeMasterView masterView;

		public NmeReadMasterLayerViewImpl(final INmeMasterView masterView) {
			this.masterView = masterView;
		}
		
		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			if (record instanceof INmeMasterRecord) {
				// The view is reached through the record's entity and compared with ==, so only
				// the object returned by getMasterView matches.
				return masterView == ((INmeMasterRecord)record).getEntity().getView();
			}
			return false;
		}

	}

	/**
	 * Implementation with defined master views
	 */
	private static class NmeReadMasterLayerViewsImpl extends NmeAuditFilterBase {

		private final Set<INmeMasterView> masterViews;

		public NmeReadMasterLayerViewsImpl(final Set<INmeMasterView> masterViews) {
			this.masterViews = masterViews;
		}
		
		@Override
		public boolean shouldAuditReadRecord(final IIdentity identity, final INmeRecordBase record) {
			if (record instanceof INmeMasterRecord) {
				// Membership uses equals and hashCode on the entity's view, unlike the ==
				// comparison in the single-view filter.
				return masterViews.contains(((INmeMasterRecord)record).getEntity().getView());
			}
			return false;
		}

	}
}
