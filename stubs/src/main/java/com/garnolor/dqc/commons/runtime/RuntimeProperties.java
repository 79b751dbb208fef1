// Stand-in for the host's RuntimeProperties: a named setting is looked up in the runtime properties
// of the server configuration (set by the server launcher), then in the Java system properties,
// and else the caller's default is taken.
package com.garnolor.dqc.commons.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server runtime properties.
 */
public class RuntimeProperties {

    private static final Map<String, String> SERVER_PROPERTIES = new ConcurrentHashMap<>();

    /**
     * Sets the runtime properties of the server configuration (called by the server launcher).
     */
    public static void setServerProperties(Map<String, String> properties) {
        SERVER_PROPERTIES.clear();
        SERVER_PROPERTIES.putAll(properties);
    }

    public static String getProperty(String name, String defaultValue) {
        String value = SERVER_PROPERTIES.get(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        return value == null ? defaultValue : value;
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name, null);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLongProperty(String name, long defaultValue) {
        String value = getProperty(name, null);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }
}
