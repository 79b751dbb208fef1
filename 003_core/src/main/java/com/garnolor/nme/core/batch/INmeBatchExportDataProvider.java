package com.garnolor.nme.core.batch;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Provider for accessing data representing some logical model in MDM.
 * (database objects, data from Java...)
 * It will represent names of named tables representing data structure.
 * On the other hand it hides on which database is table and which tables that
 * correspond in database.
 * 
 */
public interface INmeBatchExportDataProvider {

	/**
	 * Return provided data for name of table / data structure.
	 * @param dataSourceName of table
	 * @return data source for the given name
	 * @throws NmeException if the data cannot be provided
	 */
	INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String dataSourceName, Map<String, String> params,
																 Collection<String> selectedColumns,
																 INmeBatchTransaction transaction) throws NmeException;

    /**
     * @return set of source names.
     */
    Set<String> getDefinedDataSourceNames();

    /**
     * Providers are non-incremental unless they override this.
     */
    default boolean isIncremental() {
        return false;
    }
}
