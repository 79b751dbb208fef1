/*
 * Pairs a registered data source name with its data source; toString shows the name together with
 * the configured user and URL.
 */
package com.garnolor.nme.tool.perf.db;

import com.garnolor.dqc.commons.sql.IDataSource;

public class NmePerfTestNamedDataSource {

    private final String name;
    private final IDataSource dataSource;

    public NmePerfTestNamedDataSource(String name, IDataSource dataSource) {
        this.name = name;
        this.dataSource = dataSource;
    }

    public String getName() {
        return name;
    }

    public IDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String toString() {
        return name + " (user="+dataSource.getConfiguration().getUser()
                + ",url="+dataSource.getConfiguration().getUrl() + ")";
    }

}
