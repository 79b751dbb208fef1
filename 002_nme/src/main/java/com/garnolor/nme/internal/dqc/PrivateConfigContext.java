/*
 * Wraps another INmeConfigContext and answers component service lookups from its own map first,
 * falling back to the wrapped context only when no local entry is found; logging, file resolution,
 * disposal and artifact lookup are forwarded unchanged.
 */
package com.garnolor.nme.internal.dqc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper of {@link INmeConfigContext} that allows to register custom component services that override services from the currently configured context.
 */
public class PrivateConfigContext implements INmeConfigContext {

	private final INmeConfigContext delegate;
	/**
	 * Per-instance map: the second constructor copies entries into it, so later changes to the
	 * caller's map do not affect it.
	 */
	private final Map<Class<?>, Object> localServices = new HashMap<>();

	public PrivateConfigContext(INmeConfigContext ctx) {
		delegate = ctx;
	}

	public PrivateConfigContext(INmeConfigContext ctx, Map<Class<?>, Object> localServices) {
		delegate = ctx;
		this.localServices.putAll(localServices);
	}

	public <T> void addLocalComponentService(Class<T> iface, T impl) {
		localServices.put(iface, impl);
	}

	public <T> void registerComponentService(Class<T> serviceClass, T implementation) {
		// Same effect as addLocalComponentService; a second call for one interface replaces the
		// earlier implementation.
		addLocalComponentService(serviceClass, implementation);
	}

	@Override
	public void addDisposableHandler(IDisposableHandler handler) {
		delegate.addDisposableHandler(handler);
	}

	@Override
	public INmeConfigContext createLocalContext(File file) {
		// The child wraps the delegate's local context and copies the current local services, so
		// services added here afterwards do not reach it.
		return new PrivateConfigContext(delegate.createLocalContext(file), localServices);
	}

	@Override
	public <T> T getComponentService(Class<T> serviceClass) {
		// A key registered with a null value acts like no entry and falls through to the delegate.
		T ret = (T) localServices.get(serviceClass);
		if (ret != null)
			return ret;
		else
		return delegate.getComponentService(serviceClass);
	}

	@Override
	public String getCurrentConfigurationArtifact() {
		return delegate.getCurrentConfigurationArtifact();
	}

	@Override
	public ILogger getLogger() {
		return delegate.getLogger();
	}

	public ILogger getMainLogger() {
		// Gives the same logger as getLogger.
		return delegate.getLogger();
	}

	@Override
	public File resolveFile(String path) throws NmeConfigException {
		return delegate.resolveFile(path);
	}

}
