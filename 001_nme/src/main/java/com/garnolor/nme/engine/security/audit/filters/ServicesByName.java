/*
 * Builds an audit filter for service calls picked by regular expressions. createFilter requires at
 * least one pattern, compiles each one, and tests every service name that the service executor
 * reports. The matching names go into a set, which the returned filter checks against the name of
 * each called service. Patterns that match no service are listed in a warning instead of failing
 * creation.
 */
package com.garnolor.nme.engine.security.audit.filters;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmeAuditFilterConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.engine.security.audit.NmeAuditFilterBase;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specify services for auditing.
 */
public class ServicesByName implements INmeAuditFilterConfig {

	/**
	 * Regular expressions from configuration; null or empty makes createFilter throw
	 * NmeConfigException.
	 */
	private String[] services;

	public String[] getServices() {
		return services;
	}

	public void setServices(final String[] services) {
		this.services = services;
	}
	
	@Override
	public INmeAuditFilter createFilter(INmeDataModel dataModel, INmeBatchInterface batchInterface,
			INmeServiceExecutor serviceEngine, INmeConfigContext configCtx) throws NmeConfigException {
		if (services == null || services.length < 1) {
			throw new NmeConfigException(configCtx, MessageFormat.format("{0} is missing definition of services.", this.getClass()));
		}

		// prepare regex patterns
		Pattern[] patterns = new Pattern[services.length];
		boolean[] patternUsed = new boolean[services.length];
		for (int i = 0; i < services.length; i++) {
			// An invalid expression makes Pattern.compile throw PatternSyntaxException before any
			// name is tested.
			patterns[i] = Pattern.compile(services[i]);
			patternUsed[i] = false;
		}
		
		// match patterns
		Set<String> matchedServices = new HashSet<>();
		for (String svcName : serviceEngine.getServiceNames()) {
			for (int i = 0; i < patterns.length; i++) {
				Matcher m = patterns[i].matcher(svcName);
				// find() matches a substring, so "Read" would match every name that contains it.
				// Every pattern is tried on each name so that each matching pattern is marked as
				// used.
				if (m.find()) {
					matchedServices.add(svcName);
					patternUsed[i] = true;
				}
			}
		}
		
		// some patterns were not used		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < patterns.length; i++) {
			if (!patternUsed[i]) {
				// The leading comma of the first entry is dropped by substring(1) below, so unused
				// "x" and "y" are logged as "x,y".
				sb.append(",").append(services[i]);
			}
		}
		
		if (sb.length() > 0) {
			// The warning names the class by its simple name.
			configCtx.getLogger().warn(MessageFormat.format("AuditFilter {0}: following service names were not found nor matched: {1}", this.getClass().getSimpleName(), sb.substring(1)));
		}

		// The name set is fixed here; a service name the executor did not report at this point is
		// never audited by this filter.
		return new ServicesByNameImpl(matchedServices);
	}

	
	/**
	 * Implementation of constructed filter.
	 */
	private static class ServicesByNameImpl extends NmeAuditFilterBase {

		private final Set<String> serviceNames;
		
		public ServicesByNameImpl(final Set<String> serviceNames) {
			this.serviceNames = serviceNames;
		}

		@Override
		public boolean shouldAuditCallService(final IIdentity identity, final INmeService service) {
			// A call is audited only when the service's exact name was matched at creation.
			return serviceNames.contains(service.getName());
		}	
	}
}
