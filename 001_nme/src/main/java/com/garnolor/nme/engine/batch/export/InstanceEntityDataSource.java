/*
 * Configures export data sources for instance-layer entities. createBatchInterface resolves the
 * entity by name through the model's instance layer and runs the base validation. afterConditions
 * optionally adds a source-system filter. createDataProvider builds a Provider that finds matching
 * records through the transaction's instance accessor and wraps them in InstanceIterable.
 */
package com.garnolor.nme.engine.batch.export;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.InstanceIterable;

import java.util.Collection;
import java.util.Map;

public class InstanceEntityDataSource
		extends EntityDataSourceBase<INmeInstanceEntity, INmeDataModel, INmeBatchExportDataProvider>
		implements INmeBatchExportDataProviderConfig {

	/**
	 * Optional; when null, no source-system filter is added.
	 */
	private String sourceSystem;
	
	
	@Override
	protected void afterConditions(INmeDataModel model, Map<String, Object> search, INmeConfigContext ctx)
			throws NmeConfigException {
		// The source system must exist in the instance layer. Its name goes in the search map
		// under "eng_source_system" after the user conditions, so it replaces any user condition
		// on that key.
		if (sourceSystem != null) {
			INmeSourceSystem ss = model.getInstanceLayer().getSourceSystemByName(sourceSystem);
			NmeConfigUtil.assertNotNull(ss, "Source system '" + sourceSystem + "' not found", ctx);
			search.put("eng_source_system", sourceSystem);
		}
	}

	
	@Override
	protected INmeBatchExportDataProvider createDataProvider(INmeInstanceEntity instanceEntity, String prefix,
			SearchScope scope, Map<String, Object> search) {
		return new Provider(instanceEntity, prefix, scope, search);
	}


	/**
	 * @return the sourceSystem
	 */
	public String getSourceSystem() {
		return sourceSystem;
	}

	/**
	 * @param sourceSystem
	 *            the sourceSystem to set
	 */
	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	/**
	 * Implementation of {@link INmeBatchExportDataProvider}
	 */
	private static class Provider
		extends EntityDataSourceBase.ProviderBase<INmeInstanceEntity, INmeDataModel, INmeBatchTransaction>
		implements INmeBatchExportDataProvider {

		public Provider(INmeInstanceEntity instanceEntity, String prefix, SearchScope scope, Map<String, Object> search) {
			super(instanceEntity, prefix, scope, search);
		}
		
		@Override
		protected INmeDisposableIterable<Map<String, Object>> createRecordsIterable(Collection<String> columnNames, INmeBatchTransaction tran)
				throws NmeException {
			INmeBatchInstanceAccessor acc = tran.getInstanceAccessor(entity);
			INmeDisposableIterable<INmeBatchInstanceRecord> recs;
			// With no column list it calls findRecords; otherwise it calls findInstanceRecords
			// restricted to the listed columns. Both use the stored search map and scope.
			if (columnNames == null) {
				recs = acc.findRecords(search, scope);
			} else {
				recs = acc.findInstanceRecords(search, scope, columnNames);
			}
			return new InstanceIterable(entity, recs);
		}
	}

	@Override
	public INmeBatchExportDataProvider createBatchInterface(INmeDataModel model, INmeConfigContext ctx)
			throws NmeException {
		// The method reference fixes the resolver to this model's instance layer; the base class
		// calls it once with the configured entity name.
		return createBatchInterface(model.getInstanceLayer()::getEntity, ctx, model);
	}
}
