// Stand-in for the host's database support service: finds the server's data sources by name.
package com.garnolor.dqc.commons.sql.util;

import com.garnolor.dqc.commons.sql.IDataSource;

public interface IDatabaseSupport {

    /** The data source of that name, or null when there is none. */
    IDataSource getDataSourceByName(String name);

    String[] getRegisteredDataSourceNames();
}
