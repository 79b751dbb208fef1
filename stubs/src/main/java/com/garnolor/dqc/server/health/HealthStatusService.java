// Stand-in for the host's health service: a tree of sensor groups and sensors; the state of a
// group is the worst state among its sensors and subgroups (OK when empty).
package com.garnolor.dqc.server.health;

import com.garnolor.dqc.server.health.spi.IHealthStatusProviderService;
import com.garnolor.dqc.server.health.spi.ISensorGroupProvider;
import com.garnolor.dqc.server.health.spi.ISensorProvider;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class HealthStatusService implements IHealthStatusProviderService {

    private final SensorGroup root = new SensorGroup(null, "", "Server");

    @Override
    public SensorGroup getRootSensorGroupProvider() {
        return root;
    }

    /** A group of sensors and subgroups, keyed by id. */
    public static class SensorGroup implements ISensorGroupProvider {
        private final SensorGroup parent;
        private final String id;
        private final String label;
        private final Map<String, SensorGroup> groups = new ConcurrentSkipListMap<>();
        private final Map<String, Sensor> sensors = new ConcurrentSkipListMap<>();

        SensorGroup(SensorGroup parent, String id, String label) {
            this.parent = parent;
            this.id = id;
            this.label = label;
        }

        @Override
        public SensorGroup createSubGroup(String id, String label) {
            return groups.computeIfAbsent(id, k -> new SensorGroup(this, id, label));
        }

        @Override
        public Sensor createSensor(String id, String label) {
            return sensors.computeIfAbsent(id, k -> new Sensor(id, label));
        }

        @Override
        public void dispose() {
            if (parent != null) {
                parent.groups.remove(id, this);
            }
        }

        public String getLabel() {
            return label;
        }

        public SensorGroup getSubGroup(String id) {
            return groups.get(id);
        }

        public Sensor getSensor(String id) {
            return sensors.get(id);
        }

        /** @return the worst state of the sensors and subgroups */
        public HealthState getState() {
            HealthState worst = HealthState.OK;
            for (Sensor s : sensors.values()) {
                worst = s.getState().compareTo(worst) > 0 ? s.getState() : worst;
            }
            for (SensorGroup g : groups.values()) {
                HealthState st = g.getState();
                worst = st.compareTo(worst) > 0 ? st : worst;
            }
            return worst;
        }

        /** @return one line per group and sensor: indented label, state and message */
        public String report() {
            StringBuilder sb = new StringBuilder();
            report(sb, "");
            return sb.toString();
        }

        private void report(StringBuilder sb, String indent) {
            sb.append(indent).append(label).append(": ").append(getState()).append('\n');
            for (SensorGroup g : groups.values()) {
                g.report(sb, indent + "  ");
            }
            for (Sensor s : sensors.values()) {
                sb.append(indent).append("  ").append(s.label).append(": ").append(s.getState());
                if (s.getMessage() != null) {
                    sb.append(" (").append(s.getMessage()).append(')');
                }
                sb.append('\n');
            }
        }
    }

    /** One sensor: its state (UNKNOWN until set) and message. */
    public static class Sensor implements ISensorProvider {
        private final String id;
        private final String label;
        private volatile HealthState state = HealthState.UNKNOWN;
        private volatile String message;

        Sensor(String id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public void setState(HealthState state) {
            this.state = state;
        }

        @Override
        public void setMessage(String message, Object... args) {
            this.message = message == null || args == null || args.length == 0 ? message : MessageFormat.format(message, args);
        }

        public String getId() {
            return id;
        }

        public HealthState getState() {
            return state;
        }

        public String getMessage() {
            return message;
        }
    }
}
