/*
 * Builds a named export processor from a configuration bean and runs it by handing the call to a
 * publisher. The constructor checks the name, the data providers and the publisher, then creates
 * the data provider (one provider or a composite of several). The publisher is created from that
 * provider. During execute, processors whose name matches a runtime wildcard filter get parallel
 * reading switched on in their parameters.
 */
package com.garnolor.nme.internal.engine.batch.export;

import com.garnolor.dqc.commons.util.WildcardMatcher;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.CompositeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProvider;
import com.garnolor.nme.core.batch.INmeBatchExportDataProviderConfig;
import com.garnolor.nme.core.batch.INmeBatchExportProcessorConfig;
import com.garnolor.nme.core.batch.INmeBatchExportPublisher;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.StandardBatchExportOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Standard batch export processor - combines the configured data providers with a publisher.
 */
public class StandardBatchExportProc implements INmeBatchExportProcessorConfig.INmeBatchExportProcessor {

	/**
	 * Built once and shared by every processor; each execute call tests only this processor's name
	 * against it.
	 */
	private static final WildcardMatcher E_PAR_NAMEFILTER = new WildcardMatcher(NmeRuntimeParameters.EXPORT_READ_PARALLEL_NAMEFILTER, false);
	private final String name;
	private final INmeBatchExportDataProvider dataProvider;
	private final INmeBatchExportPublisher publisher;

	public StandardBatchExportProc(StandardBatchExportOperation bean, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
		NmeConfigUtil.assertNotNull(bean.getName(), "No batch operation name given", ctx);
		NmeConfigUtil.assertNotNull(bean.getDataProviders(), "No batch operation data providers given", ctx);
		NmeConfigUtil.assertTrue(bean.getDataProviders().length > 0, "No batch operation data providers given", ctx);
		NmeConfigUtil.assertNotNull(bean.getPublisher(), "No batch operation publisher given", ctx);
		name = bean.getName();
		dataProvider = makeDataProvider(bean.getDataProviders(), model, ctx);
		// This must come after makeDataProvider, because the publisher is built around the
		// finished data provider.
		publisher = bean.getPublisher().createBatchInterface(model, dataProvider, ctx);
	}

	private INmeBatchExportDataProvider makeDataProvider(INmeBatchExportDataProviderConfig[] dataProviders, INmeDataModel model, INmeConfigContext ctx) throws NmeException {
		List<INmeBatchExportDataProvider> providers = new ArrayList<>();
		for (INmeBatchExportDataProviderConfig cfg : dataProviders) {
			providers.add(cfg.createBatchInterface(model, ctx));
		}
		// A single configured provider is returned as it is; two or more are combined into one
		// CompositeBatchExportDataProvider in their configured order.
		if (providers.size() == 1) {
			return providers.get(0);
		}
		return new CompositeBatchExportDataProvider(providers, ctx);
	}

	@Override
	public void execute(Map<String, String> parameters, INmeBatchTransaction transaction, INmeProgressReporter progress, INmeTaskExecutionContext ctx) throws NmeException {
		if (E_PAR_NAMEFILTER.accepts(name)) {
			// Copies the map before adding the flag, so the caller's map stays unchanged even if
			// it cannot be modified.
			parameters = new HashMap<>(parameters);
			parameters.put("export.read.parallel.enabled", "true");
		}
		publisher.execute(parameters, transaction, progress, ctx);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isIncremental() {
		// The answer comes from the provider, which is the composite whenever several providers
		// are configured.
		return dataProvider.isIncremental();
	}

}
