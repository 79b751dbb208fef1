// Stand-in for the host's data source configuration: where a data source connects to and as whom.
package com.garnolor.dqc.commons.sql;

public interface IDataSourceConfiguration {

    /** The JDBC URL. */
    String getUrl();

    /** The user name the connections are opened with. */
    String getUser();
}
