// Stand-in for the host's RuntimeConfiguration: what a runtime configuration file declares (here
// the data sources).
package com.garnolor.dqc.processor.bin.config;

public class RuntimeConfiguration {

    private final DataSourceConfig[] dataSources;

    public RuntimeConfiguration(DataSourceConfig[] dataSources) {
        this.dataSources = dataSources;
    }

    public DataSourceConfig[] getDataSources() {
        return dataSources;
    }
}
