// Stand-in for the host's IHealthStatusProviderService: the server's health service, where
// components add their sensor groups (implementation: HealthStatusService).
package com.garnolor.dqc.server.health.spi;

public interface IHealthStatusProviderService {

    ISensorGroupProvider getRootSensorGroupProvider();
}
