/*
 * Moves the engine between read-write and read-only by switching the executor and each persistence
 * layer, in an order that depends on the direction. A request through switchReadWriteMode sets a
 * SWITCHING_TO_RO or SWITCHING_TO_RW state under the object's lock, then starts a background
 * thread whose switchMode does the work under the same lock and notifies listeners before and
 * after. The mode field is the shared state, and isReadOnly and getReadWriteMode read it without
 * locking. The constructor only sets the field, so init must run afterwards to apply a read-only
 * start to the executor and layers.
 */
package com.garnolor.nme.internal.engine.exec;

import com.garnolor.dqc.commons.event.ListenerCollection;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeReadWriteModeSwitcher;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.internal.engine.NmePersistenceSet;

import java.util.stream.Collectors;

/**
 * Makes sure we can switch between read-write and read-only engine modes.
 */
public class NmeReadWriteModeSwitcher implements INmeReadWriteModeSwitcher {

	/**
	 * Runnable that lets the background thread call the private switchMode of the switcher it
	 * holds.
	 */
	private static class SwitchThread implements Runnable {

		private final NmeReadWriteModeSwitcher switcher;

		public SwitchThread(NmeReadWriteModeSwitcher switcher) {
			this.switcher = switcher;
		}


		@Override
		public void run() {
			switcher.switchMode();
		}
	}

	/**
	 * Holds RO, RW or a SWITCHING_ state while a switch is pending; volatile so unsynchronized
	 * readers see what the switch thread writes.
	 */
	private volatile ReadWriteMode readWriteMode = ReadWriteMode.RW;

	private final INmeExecutor executor;
	private final NmePersistenceSet persistenceSet;
	private final ILogger logger;
	/**
	 * Set only between a request and the end of switchMode, which clears it; a request that finds
	 * it set is refused.
	 */
	private volatile Thread switchThread;

	private ListenerCollection<INmeReadWriteModeSwitchListener> listeners = new ListenerCollection<>(INmeReadWriteModeSwitchListener.class);
	/**
	 * eventBefore and eventAfter reach listeners only through this proxy taken from the
	 * collection.
	 */
	private INmeReadWriteModeSwitchListener listenerProxy = listeners.getProxy();

	public NmeReadWriteModeSwitcher(NmePersistenceSet persistenceSet, INmeExecutor executor, INmeConfigContext nmeContext) {
		this.executor = executor;
		this.persistenceSet = persistenceSet;
		this.logger = nmeContext.getLogger().createSubLogger("ReadWriteModeSwitcher");
		if (NmeRuntimeParameters.PERSISTENCE_START_READ_ONLY){
			this.readWriteMode = ReadWriteMode.RO;
		}else{
			this.readWriteMode = ReadWriteMode.RW; //read-write mode starts straight away
		}

		nmeContext.registerComponentService(INmeReadWriteModeSwitcher.class, this); //register so it can be retrieved as a component service
	}

	/**
	 * Switches the engine to read-only mode if it is configured to start read-only.
	 * @throws NmeException
	 */
	public void init() throws NmeException {
		// Executor first, then each persistence layer, the same order switchMode uses for a switch
		// to RO.
		if (readWriteMode == ReadWriteMode.RO) {
			executor.switchToRO();
			for (INmePersistenceLayer persistence : persistenceSet.getPersistenceLayers()) {
				persistence.switchToRO();
			}
		}
	}

	@Override
	public void addListener(INmeReadWriteModeSwitchListener listener) {
		listeners.addListener(listener);
	}

	@Override
	public boolean isReadOnly() {
		// A SWITCHING_ state in either direction also counts as read-only until the switch
		// completes.
		return readWriteMode != ReadWriteMode.RW;
	}

	@Override
	public ReadWriteMode getReadWriteMode(){
		return readWriteMode;
	}

	@Override
	public void switchReadWriteMode(ReadWriteMode targetMode) throws IllegalStateException, IllegalArgumentException {
		// Anything but RO or RW is rejected; a null targetMode passes this test and then throws
		// NullPointerException from toString.
		if (targetMode != ReadWriteMode.RO && targetMode != ReadWriteMode.RW) {
			throw new IllegalArgumentException("Unsupported targetMode: " + targetMode.toString());
		}
		synchronized (this) {
			// Asking for the current mode returns without starting a thread.
			if (readWriteMode == targetMode) {
				return;
			}
			// A SWITCHING_ state means an earlier request is still in progress.
			if (readWriteMode != ReadWriteMode.RO && readWriteMode != ReadWriteMode.RW) {
				throw new IllegalStateException("Server is already switching state: " + readWriteMode.toString());
			}
			if (this.switchThread != null) {
				throw new IllegalStateException("Internal error: switchThread already running.");
			}

			// The transitional state is set inside the lock so a concurrent request fails the
			// checks above.
			if (targetMode == ReadWriteMode.RW) {
				readWriteMode = ReadWriteMode.SWITCHING_TO_RW;
			} else if (targetMode == ReadWriteMode.RO) {
				readWriteMode = ReadWriteMode.SWITCHING_TO_RO;
			}
		}
		logger.info("Request to switch to " + targetMode);
		// The work runs on a new thread, so this call returns before the switch completes.
		switchThread = new Thread(new SwitchThread(this), this.getClass().getName() + " ReadWriteSwitchThread");
		switchThread.start();
	}

	private synchronized void switchMode() {
		try {
			//This method is synchronized and no additional locks are required.
			switch (readWriteMode) {
				case SWITCHING_TO_RO:
					eventBefore(ReadWriteMode.RO);
					// Going to RO the executor switches before the layers; going to RW the layers
					// switch first and the executor last.
					executor.switchToRO();
					for (INmePersistenceLayer persistence : persistenceSet.getPersistenceLayers()) {
						persistence.switchToRO();
					}
					readWriteMode = ReadWriteMode.RO;
					break;
				case SWITCHING_TO_RW:
					eventBefore(ReadWriteMode.RW);
					for (INmePersistenceLayer persistence : persistenceSet.getPersistenceLayers()) {
						persistence.switchToRW();
					}
					executor.switchToRW();
					readWriteMode = ReadWriteMode.RW;
					break;
				default:
					logger.fatal("Cannot switch mode if in static mode: " + readWriteMode.toString());
					return;
			}
			logger.info("Switched to " + readWriteMode);
			eventAfter(readWriteMode);
		} catch (Throwable t) {
			logger.fatal("Cannot switch mode while " + readWriteMode.toString(), t);
			// The mode is reset from the executor only if every layer agrees with it; otherwise
			// the field keeps its SWITCHING_ value, and later requests fail the state check.
			if (haveConsistentMode()) {
				readWriteMode = executor.getReadWriteMode();
				logger.info("Current mode is " + readWriteMode);
			} else {
				logger.fatal("Cannot revert mode. Server is in inconsistent state (" + describeState() +  ").", t);
			}
		} finally {
			// Cleared on every exit, including the default branch and failures, so the next
			// request is not blocked.
			switchThread = null;
		}
	}

	/**
	 * True when every layer reports the executor's mode, and also when there are no layers.
	 */
	private boolean haveConsistentMode() {
		for(INmePersistenceLayer persistence : persistenceSet.getPersistenceLayers()) {
			if (persistence.getReadWriteMode() != executor.getReadWriteMode()) {
				return false;
			}
		}
		return true;
	}

	private String describeState() {
		StringBuilder sb = new StringBuilder();
		// Output looks like "Executor: RO <> a: RW,b: RO", one entry per layer keyed by its data
		// storage key.
		sb.append("Executor: ").append(executor.getReadWriteMode()).append(" <> ")
			.append(persistenceSet.getPersistenceLayers().stream().map(p -> p.getDataStorageUniqueKey() + ": " + p.getReadWriteMode()).collect(Collectors.joining(",")));
		return sb.toString();
	}

	/**
	 * Listener failures are only logged as warnings, so they cannot abort a switch; eventAfter
	 * does the same.
	 */
	private void eventBefore(ReadWriteMode mode){
		try {
			listenerProxy.beforeSwitch(mode);
		} catch (Throwable t) {
			logger.warn("Listener failed", t);
		}
	}

	private void eventAfter(ReadWriteMode mode){
		try {
			listenerProxy.afterSwitch(mode);
		} catch (Throwable t) {
			logger.warn("Listener failed", t);
		}
	}
}
