// Stand-in for the host's DataSourceConfig: one data source of a runtime configuration (name, JDBC
// URL, user, password), registered into a database support.
package com.garnolor.dqc.processor.bin.config;

import com.garnolor.dqc.commons.sql.PooledDatabaseSupport;

public class DataSourceConfig {

    private final String name;
    private final String url;
    private final String user;
    private final String password;

    public DataSourceConfig(String name, String url, String user, String password) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public void registerDataSource(PooledDatabaseSupport dbSupport) {
        dbSupport.registerDataSource(name, url, user, password);
    }
}
