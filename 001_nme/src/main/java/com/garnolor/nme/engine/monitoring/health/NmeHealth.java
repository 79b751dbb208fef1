/*
 * Publishes engine health sensors under an "mdm" sub-group of the server's root sensor group, and
 * registers this object as the INmeHealth component service. When the health status provider
 * service is absent, rootNmeGroup stays null: createSensor then returns one shared sensor that
 * ignores every setState call, and stop does nothing. Sensors are grouped by name, with one
 * sub-group per distinct group name kept in a map. Each sensor wrapper turns the engine's Health
 * values into server HealthState values.
 */
package com.garnolor.nme.engine.monitoring.health;

import com.garnolor.dqc.server.health.HealthState;
import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.monitoring.health.INmeHealth;

import java.util.HashMap;
import java.util.Map;

public class NmeHealth implements INmeHealth {
	private final ISensorGroupProvider rootNmeGroup;
	/**
	 * Caches sub-groups by group name so that repeated names share one group.
	 */
	private final Map<String, ISensorGroupProvider> groups = new HashMap<>();
	/**
	 * Shared no-op sensor, so callers never need to check for a missing health service.
	 */
	private static final INmeHealthSensor DUMMY_SENSOR = new INmeHealthSensor() {
		@Override
		public void setState(Health state) {
		}

		@Override
		public void setState(Health state, String message, Object... args) {
		}
	};

	public NmeHealth(INmeConfigContext configCtx) {
		final IHealthStatusProviderService hss = configCtx.getComponentService(IHealthStatusProviderService.class);
		if (hss != null)
			rootNmeGroup = hss.getRootSensorGroupProvider().createSubGroup("mdm", "MD Engine");
		else
			rootNmeGroup = null;
		configCtx.registerComponentService(INmeHealth.class, this);
	}

	public void stop() {
		if (rootNmeGroup != null) {
			rootNmeGroup.dispose();
		}
	}

	@Override
	public INmeHealth.INmeHealthSensor createSensor(String groupName, String name) {
		if (rootNmeGroup != null) {
			// The first request for a group name creates its sub-group and later ones reuse it, so
			// ("db","conn") and then ("db","pool") land in one "db" group.
			ISensorGroupProvider group = groups.computeIfAbsent(groupName, k -> rootNmeGroup.createSubGroup(groupName, groupName));
			// Every call creates a new sensor; sensors themselves are not cached.
			final ISensorProvider sensor = group.createSensor(name, name);
			return new NmeHealthSensor(sensor);
		} else {
			return DUMMY_SENSOR;
		}
	}


	private static class NmeHealthSensor implements INmeHealthSensor {
		private final ISensorProvider sensor;

		public NmeHealthSensor(ISensorProvider sensor) {
			this.sensor = sensor;
		}

		@Override
		public void setState(Health state) {
			// Delegates with a null message, so the sensor's message is set to null too.
			setState(state, null);
		}

		@Override
		public void setState(Health state, String message, Object... args) {
			sensor.setState(map(state));
			sensor.setMessage(message, args);
		}
	}

	/**
	 * FAILURE becomes MAJOR_FAILURE, and any value not listed becomes UNKNOWN.
	 */
	private static HealthState map(Health state) {
		switch (state) {
			case OK:
				return HealthState.OK;
			case WARNING:
				return HealthState.WARNING;
			case FAILURE:
				return HealthState.MAJOR_FAILURE;
			default:
				return HealthState.UNKNOWN;
		}
	}
}
