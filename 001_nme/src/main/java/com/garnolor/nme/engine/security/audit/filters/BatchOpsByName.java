/*
 * Builds an audit filter for batch operations picked by regular expressions. createFilter requires
 * at least one pattern and compiles each one. It then tests every load and export operation name
 * from the batch interface and collects the matching names into a set, which the returned filter
 * keeps. Patterns that match nothing only raise a warning. At run time a batch is audited when its
 * name is in that set, or, for a multiload, when the name of any operation it contains is in the
 * set.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.batch.INmeMultiloadOperation;
import com.garnolor.nme.core.exec.NmeTaskMetadata;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specify batch operations for auditing.
 */
public class BatchOpsByName implements INmeAuditFilterConfig {

	/**
	 * Regular expressions from configuration, one per entry; if this is null or empty,
	 * createFilter throws NmeConfigException.
	 */
	private String[] batchOperations;
	
	public String[] getBatchOperations() {
		return batchOperations;
	}

	public void setBatchOperations(final String[] batchOperations) {
		this.batchOperations = batchOperations;
	}

	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) throws NmeConfigException {
		if (batchOperations == null || batchOperations.length < 1) {
			throw new NmeConfigException(configCtx, MessageFormat.format("{0} is missing definition of batch operations.", this.getClass()));
		}

		// prepare regex patterns
		Pattern[] patterns = new Pattern[batchOperations.length];
		boolean[] patternUsed = new boolean[batchOperations.length];
		for (int i = 0; i < batchOperations.length; i++) {
			// An invalid expression makes Pattern.compile throw PatternSyntaxException here,
			// before any name is tested.
			patterns[i] = Pattern.compile(batchOperations[i]);
			patternUsed[i] = false;
		}
		
		// match patterns
		Set<String> matchedBatchOps = new HashSet<String>();
		for (INmeBatchOperation batchOp : batchInterface.getLoadOperations()) {
			for (int i = 0; i < patterns.length; i++) {
				Matcher m = patterns[i].matcher(batchOp.getName());
				// find() matches anywhere in the name, so the pattern "load" matches
				// "customer_load_daily". Use ^ and $ to require the whole name. Each name is
				// tested against every pattern, so all patterns that match it are marked as used,
				// not just the first.
				if (m.find()) {
					matchedBatchOps.add(batchOp.getName());
					patternUsed[i] = true;
				}
			}
		}

		// Export operations are matched the same way into the same set; a name found in both lists
		// is stored once.
		for (INmeBatchExportOperation batchOp : batchInterface.getExportOperations()) {
			for (int i = 0; i < patterns.length; i++) {
				Matcher m = patterns[i].matcher(batchOp.getName());
				if (m.find()) {
					matchedBatchOps.add(batchOp.getName());
					patternUsed[i] = true;
				}
			}
		}
		
		// some patterns were not used		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < patterns.length; i++) {
			if (!patternUsed[i]) {
				// Each unused pattern gets a leading comma, and substring(1) below removes the
				// first one. With "a" and "b" unused, the buffer holds ",a,b" and the log shows
				// "a,b".
				sb.append(",").append(batchOperations[i]);
			}
		}
		
		if (sb.length() > 0) {
			configCtx.getLogger().warn(MessageFormat.format("{0}: following batch operation names were not found nor matched: {1}", this.getClass(), sb.substring(1)));
		}

		// Names are resolved only here. An operation that the batch interface does not list at
		// this moment is never audited by this filter instance.
		return new BatchOpsByNameImpl(matchedBatchOps);
	}

	
	/**
	 * Implementation of constructed filter.
	 */
	private static class BatchOpsByNameImpl extends NmeAuditFilterBase {

		/**
		 * Exact operation names that matched at creation time; the run-time checks need no regex
		 * work.
		 */
		private final Set<String> batchOpNames;
		
		public BatchOpsByNameImpl(final Set<String> batchOpNames) {
			this.batchOpNames = batchOpNames;
		}
		
		@Override
		public boolean shouldAuditRunBatch(final IIdentity identity, final INmeBatchOperation batchOp, final NmeTaskMetadata taskMetadata) {

			// For a multiload, only its contained operations are checked and its own name is
			// ignored. It is audited as soon as one contained name is in the set, and gives false
			// if none is.
			if (batchOp instanceof INmeMultiloadOperation) {
				for (INmeBatchOperation op : ((INmeMultiloadOperation)batchOp).getOperations()) {
					if (batchOpNames.contains(op.getName())) {
						return true;
					}
				}
				return false;
			}
			else {
				// A plain operation is audited only when its exact name was matched at creation.
				return batchOpNames.contains(batchOp.getName());
			}
		}
	}
}
