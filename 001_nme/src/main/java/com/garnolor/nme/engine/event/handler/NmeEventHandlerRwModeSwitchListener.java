package com.garnolor.nme.engine.event.handler;

import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.events.INmeEventHandlerMonitoring;

/**
 * INmeReadWriteModeSwitchListener implementation which deactivates the event handler monitor
 * before switching to read-only mode and activates it after switching to read-write mode.
 *
 */
public class NmeEventHandlerRwModeSwitchListener implements INmeReadWriteModeSwitcher.INmeReadWriteModeSwitchListener {
    private final INmeEventHandlerMonitoring.INmeEventHandlerMonitor monitor;

    public NmeEventHandlerRwModeSwitchListener(INmeEventHandlerMonitoring.INmeEventHandlerMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void beforeSwitch(INmeReadWriteModeSwitcher.ReadWriteMode targetMode) {
        // The monitor is stopped before the switch to read-only, so it is no longer active when
        // writes stop.
        if(targetMode == INmeReadWriteModeSwitcher.ReadWriteMode.RO) {
            monitor.deactivate();
        }
    }

    @Override
    public void afterSwitch(INmeReadWriteModeSwitcher.ReadWriteMode targetMode) {
        // The monitor is started only once read-write mode is in place; other target modes are
        // ignored.
        if(targetMode == INmeReadWriteModeSwitcher.ReadWriteMode.RW) {
            monitor.activate();
        }
    }
}
