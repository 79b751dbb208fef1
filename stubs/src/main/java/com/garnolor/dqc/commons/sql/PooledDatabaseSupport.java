// Stand-in for the host's database support: the data sources of the server configuration,
// registered by name, each a PooledDataSource over JDBC.
package com.garnolor.dqc.commons.sql;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;

import java.util.LinkedHashMap;
import java.util.Map;

public class PooledDatabaseSupport implements IDatabaseSupport {

    private final Map<String, PooledDataSource> dataSources = new LinkedHashMap<>();
    private ILogger logger;

    public PooledDatabaseSupport() {
    }

    /**
     * @param logger told of each data source registered
     */
    public PooledDatabaseSupport(ILogger logger) {
        this.logger = logger;
    }

    public synchronized PooledDataSource registerDataSource(String name, String url, String user, String password) {
        PooledDataSource ds = new PooledDataSource(name, url, user, password);
        dataSources.put(name, ds);
        if (logger != null) {
            logger.info("Data source " + name + " registered (" + url + ")");
        }
        return ds;
    }

    @Override
    public synchronized IDataSource getDataSourceByName(String name) {
        return dataSources.get(name);
    }

    @Override
    public synchronized String[] getRegisteredDataSourceNames() {
        return dataSources.keySet().toArray(new String[0]);
    }
}
