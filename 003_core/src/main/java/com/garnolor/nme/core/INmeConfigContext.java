package com.garnolor.nme.core;

import com.garnolor.dqc.commons.logging.loggers.ILogger;

import java.util.function.Supplier;

/**
 * Context managing config of project.
 */
public interface INmeConfigContext extends INmeBaseConfigContext {
	/**
	 * Return for given type the registered service.
	 * @param id type of service
	 * @return instance of registered class
	 */
	<T> T getComponentService(Class<T> id);

	/**
	 * It register the specified service to context.
	 * @param type type of service
	 * @param component instance of service
	 */
	<T> void registerComponentService(Class<T> type, T component);

	/**
	 * Search for component implementation and if it does not exist use implementation given by the
	 * implementationSupplier.
	 * @param type      type of component
	 * @param supplier  supplier of implementation
	 * @return implementation of the component
	 */
	default <T> T getComponentService(Class<T> type, Supplier<T> supplier) {
		// A registered component is reused, so the supplier runs only when nothing is registered
		// yet for this type.
		T componentService = getComponentService(type);
		// A null from the lookup counts as "not registered", so a service deliberately registered
		// as null will be replaced.
		if (componentService == null) {
			componentService = supplier.get();
            // The supplied instance is registered at once, so later lookups of the same type get
            // this instance. The check and the registration are separate calls and are not atomic.
            registerComponentService(type, componentService);
		}
		return componentService;
	}

	/**
	 * Obtain current logger.
	 * @return instance of logger
	 */
	ILogger getLogger();

	/**
	 * Obtain instance to the main logger of operation.
	 * @return instance to the logger for current operation
	 */
	ILogger getMainLogger();

	/**
	 * Method add problem to configuration. It is logged as warning.
	 * @param problem description of problem
	 */
	default void addConfigProblem(String problem) {
		// Config problems are only logged as warnings here and do not stop parsing; throw
		// NmeConfigException where the problem must be fatal.
		getLogger().warn(problem);
	}

}
