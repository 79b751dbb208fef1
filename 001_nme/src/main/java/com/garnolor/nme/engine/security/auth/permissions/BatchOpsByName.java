/*
 * Restricts batch runs to the load and export operations whose names match configured regular
 * expressions. validate compiles the patterns, tests them against the batch interface's operations
 * and caches the matching names, while canRunBatch only does a set lookup, so validate must run
 * before any check. Operations added after validate are not allowed, and patterns that match
 * nothing are logged as a warning rather than rejected.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchExportOperation;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.services.INmeServiceExecutor;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Batch operations permissions by list of names. Name can contain regular expressions.
 *
 */
public class BatchOpsByName extends NmePermissionConfigBase implements INmePermissionConfig {

	private String[] batchOperations;

	/**
	 * Null until validate runs; holds exact operation names, not patterns.
	 */
	private Set<String> matchedBatchOps = null;

	public String[] getBatchOperations() {
		return batchOperations;
	}

	public void setBatchOperations(String[] batchOperations) {
		this.batchOperations = batchOperations;
	}

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) throws NmeConfigException {
		if (batchOperations == null || batchOperations.length < 1) {
			throw new NmeConfigException(configCtx,
					MessageFormat.format("{0} is missing definition of batch operations.", this.getClass()));
		}
		Pattern[] patterns = new Pattern[batchOperations.length];
		boolean[] patternUsed = new boolean[batchOperations.length];
		for (int i = 0; i < batchOperations.length; i++) {
			// An invalid expression makes Pattern.compile throw PatternSyntaxException, which is
			// not caught here and leaves validate.
			patterns[i] = Pattern.compile(batchOperations[i]);
			patternUsed[i] = false;
		}
		matchedBatchOps = new HashSet<>();
		for (INmeBatchOperation batchOp : batchInterface.getLoadOperations()) {
			for (int i = 0; i < patterns.length; i++) {
				Matcher m = patterns[i].matcher(batchOp.getName());
				// find() matches anywhere in the name, so the pattern "load" accepts both
				// "load_customers" and "reload"; anchor with ^ and $ for an exact match. Every
				// pattern is tried, so one name can mark several patterns as used.
				if (m.find()) {
					matchedBatchOps.add(batchOp.getName());
					patternUsed[i] = true;
				}
			}
		}
		for (INmeBatchExportOperation batchOp : batchInterface.getExportOperations()) {
			for (int i = 0; i < patterns.length; i++) {
				Matcher m = patterns[i].matcher(batchOp.getName());
				if (m.find()) {
					matchedBatchOps.add(batchOp.getName());
					patternUsed[i] = true;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < patterns.length; i++) {
			if (!patternUsed[i]) {
				sb.append(",").append(batchOperations[i]);
			}
		}
		// Each unused name is prefixed with a comma and substring(1) drops the first one, so
		// unused "a" and "b" give "a,b".
		if (sb.length() > 0) {
			configCtx.getLogger().warn(MessageFormat.format(
					"{0}: following batch operation names were not found nor matched: {1}", this.getClass(), sb.substring(1)));
		}
	}

	@Override
	public boolean canRunBatch(INmeBatchOperation batchOperation) {
		return matchedBatchOps.contains(batchOperation.getName());
	}

}
