/*
 * Lists the lifecycle states of an event handler task, each with a fixed integer index that
 * byIndex maps back to its constant.
 */
package com.garnolor.nme.core.events;

public enum NmeEventHandlerTaskState {
    RECEIVING (1),
    READY( 2),
    PUBLISHING ( 3),
    PUBLISHED (4),
    CRASHED_PUBLISHING ( 6);

    NmeEventHandlerTaskState(int index) {
        this.index = index;
    }

    private int index;

    public int getIndex() {
        return index;
    }

    /**
     * True for READY, PUBLISHED and CRASHED_PUBLISHING, that is, any state other than the two
     * in-progress ones.
     */
    public boolean isPassive() {
        return this != PUBLISHING && this != RECEIVING;
    }

    public boolean isFailed() {
        return this ==CRASHED_PUBLISHING;
    }

    /**
     * No constant uses index 5, so byIndex(5) throws IllegalArgumentException. A new constant
     * needs a matching case here.
     */
    public static NmeEventHandlerTaskState byIndex(int index) {
        switch (index) {
            case 1: return RECEIVING;
            case 2: return READY;
            case 3: return PUBLISHING;
            case 4: return PUBLISHED;
            case 6: return CRASHED_PUBLISHING;
            default: throw new IllegalArgumentException("Unknown NmeEventHandlerTaskState index " + index);
        }
    }
}
