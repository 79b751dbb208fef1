package com.garnolor.nme.core;

/**
 * RO/RW mode switcher.
 */
public interface INmeReadWriteModeSwitcher {

    /**
     * Reports whether the engine currently rejects writes; the full state, including the
     * transitional switching states, is available from getReadWriteMode.
     */
    boolean isReadOnly();

    /**
     * Modes of engine.
     */
    enum ReadWriteMode {
        /**
         * Engine is in read write mode.
         */
        RW,
        /**
         * Engine is in read only mode.
         */
        RO,
        /**
         * Process of switching to read write mode.
         * After finish it is set to RW.
         */
        SWITCHING_TO_RW,
        /**
         * Process of switching to read only mode.
         * After finish it is set to RO.
         */
        SWITCHING_TO_RO,
    }

    /**
     * Mode of switching.
     */
    enum SwitchMode {
        /**
         * It forces to switch state.
         */
        FORCE,
        /**
         * It waits when it can safely switch state.
         * (for example for batches finish)
         */
        WAIT,
    }

    /**
     * May return one of the SWITCHING_* states while a switch is still in progress, so callers
     * must not assume only RW or RO.
     */
    ReadWriteMode getReadWriteMode();

    /**
     * Perform switching of RW mode
     *
     * @param state RW mode
     * @throws IllegalArgumentException exception
     * @throws IllegalStateException exception
     */
    void switchReadWriteMode(ReadWriteMode state) throws IllegalStateException, IllegalArgumentException;

    /**
     * Listeners are told before and after each switch and receive the target state, so they can
     * prepare for the new mode and react once it is active.
     */
    interface INmeReadWriteModeSwitchListener {
        /**
         * A method called before read write mode of MDM is switched
         *
         * @param toState target state of the switch
         */
        void beforeSwitch(ReadWriteMode toState);

        /**
         * A method called after read write mode of MDM is switched
         *
         * @param toState target state of the switch
         */
        void afterSwitch(ReadWriteMode toState);
    }

    /**
     * Add listener when switching.
     *
     * @param listener listener
     */
    void addListener(INmeReadWriteModeSwitchListener listener);
}
