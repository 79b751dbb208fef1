package com.garnolor.nme.core.monitoring.health;

/**
 * Health monitor.
 */
public interface INmeHealth {

    /**
     * Health state.
     */
    enum Health {
        /**
         * Health is OK.
         */
        OK,

        /**
         * Health has warning.
         */
        WARNING,
        
        /**
         * Health has failure.
         */
        FAILURE,
        
        /**
         * Health has stopped.
         */
        STOPPED,

        /**
         * Health is unknown.
         */
        UNKNOWN
    }

    /**
     * Health sensor.
     */
    interface INmeHealthSensor {
        /**
         * Sets state to sensor.
         * @param newState - new state
         */
        void setState(Health newState);

        /**
         * Sets state with explanation.
         * @param newState - new state
         * @param explanation - explanation
         * @param args - args
         */
        void setState(Health newState, String explanation, Object... args);
    }

    /**
     * Creates new health sensor.
     * 
     * @param providerName
     *            - unique name of the provider
     * @param sensorName
     *            - unique name of the sensor
     * @return health sensor
     */
    INmeHealthSensor createSensor(String providerName, String sensorName);

}
