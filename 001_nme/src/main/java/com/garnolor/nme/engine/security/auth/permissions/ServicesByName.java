/*
 * Restricts service calls to services whose names match configured regular expressions. validate
 * tests the patterns against the executor's registered service names and caches the exact matches.
 * canCallService is a set lookup against that cache, so validate must run first, and services
 * registered afterwards are not allowed.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceExecutor;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Permission to run services, defined by names. Name can contain regular expressions.
 *
 */
public class ServicesByName extends NmePermissionConfigBase implements INmePermissionConfig {

	private String[] services;

	private Set<String> matchedServices = null;

	public String[] getServices() {
		return services;
	}

	public void setServices(String[] services) {
		this.services = services;
	}

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) throws NmeConfigException {
		if (services == null || services.length < 1) {
			throw new NmeConfigException(configCtx,
					MessageFormat.format("{0} is missing definition of services.", this.getClass()));
		}
		Pattern[] patterns = new Pattern[services.length];
		boolean[] patternUsed = new boolean[services.length];
		for (int i = 0; i < services.length; i++) {
			// An invalid expression makes Pattern.compile throw PatternSyntaxException, which is
			// not caught here.
			patterns[i] = Pattern.compile(services[i]);
			patternUsed[i] = false;
		}
		matchedServices = new HashSet<>();
		for (String svcName : serviceExecutor.getServiceNames()) {
			for (int i = 0; i < patterns.length; i++) {
				Matcher m = patterns[i].matcher(svcName);
				// find() is unanchored: "Get" matches both "GetUser" and "ForgetAll", and one name
				// may mark several patterns as used.
				if (m.find()) {
					matchedServices.add(svcName);
					patternUsed[i] = true;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < patterns.length; i++) {
			if (!patternUsed[i]) {
				sb.append(",").append(services[i]);
			}
		}
		// Patterns matching no service only produce a warning listing them comma-separated, so
		// validation still succeeds.
		if (sb.length() > 0) {
			configCtx.getLogger().warn(MessageFormat.format(
					"{0}: following service names were not found nor matched: {1}", this.getClass(), sb.substring(1)));
		}
	}

	@Override
	public boolean canCallService(INmeService service) {
		// The service's own name is compared exactly against the cached names, not against the
		// patterns.
		return matchedServices.contains(service.getName());
	}

}
