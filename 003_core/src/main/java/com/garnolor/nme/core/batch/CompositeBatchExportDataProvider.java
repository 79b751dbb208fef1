package com.garnolor.nme.core.batch;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composite Data Provider for Batch Export processor.
 * It chooses the right provider according to the given data source names.
 * It ensures the names are only defined once.
 *
 */
public class CompositeBatchExportDataProvider implements INmeBatchExportDataProvider {
	/**
	 * Mapping of data source name to INmeBatchExportDataProvider.
	 */
	@SuppressWarnings("unchecked")
	private final Map<String, INmeBatchExportDataProvider> provsByDs = new CaseInsensitiveKeyMap();

	/**
	 * Constructor with error check.
	 * @param providers providers
	 * @param ctx context
	 * @throws NmeConfigException if any given provider defines a table name which was already defined by any other provider
	 */
	public CompositeBatchExportDataProvider(List<INmeBatchExportDataProvider> providers, INmeConfigContext ctx) throws NmeConfigException {
        // Every data source name must belong to exactly one provider. Keys are case-insensitive,
        // so "Party" and "party" collide.
        for (INmeBatchExportDataProvider prov : providers) {
            for (String name : prov.getDefinedDataSourceNames()) {
                // put returns the provider already mapped to this name. A non-null result means a
                // duplicate, and construction stops at the first one found.
                INmeBatchExportDataProvider old = provsByDs.put(name, prov);
                if (old != null)
					throw new NmeConfigException(ctx, "Duplicate provider table name '"+name+"'");
            }
        }
	}

    @Override
    public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String dataSourceName, Map<String, String> params, Collection<String> selectedColumns, INmeBatchTransaction transaction) throws NmeException {
        // Lookup is case-insensitive because of the map type.
        INmeBatchExportDataProvider prov = provsByDs.get(dataSourceName);
        if (prov != null) {
            return prov.getDataSourceFor(dataSourceName, params, selectedColumns, transaction);
        }
        // An unknown name yields null rather than an exception, so callers must check the result.
        return null;
    }

    @Override
    public Set<String> getDefinedDataSourceNames() {
        // Returns the live key set of the internal map, not a copy.
        return provsByDs.keySet();
    }

	@Override
	public boolean isIncremental() {
		// The composite is incremental as soon as any one of its providers is incremental.
		return provsByDs.values().stream().anyMatch(INmeBatchExportDataProvider::isIncremental);
	}
}
