/*
 * Loads a service configuration file into a table of services keyed by name and a set of
 * endpoints, then routes each service call to the named service after consulting security. The
 * constructor does all the loading. Calling init afterwards starts the endpoints, giving each this
 * engine as its executor, and stop shuts them down. addService can register more services later,
 * under the same duplicate-name rule.
 */
package com.garnolor.nme.internal.engine.services;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeExecutor;
import com.garnolor.nme.core.model.INmeModels;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.CompositeAccessControlHandler;
import com.garnolor.nme.core.services.FullAccessControlHandler;
import com.garnolor.nme.core.services.INmeAccessControlHandlerConfig;
import com.garnolor.nme.core.services.INmeService;
import com.garnolor.nme.core.services.INmeServiceCreator;
import com.garnolor.nme.core.services.INmeServiceEndpoint;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.services.beans.ServiceConfigBean;
import com.garnolor.nme.util.NmeLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class NmeServiceEngine implements INmeServiceExecutor {
	private final INmeConfigContext configCtx;
	private final INmeSecurity security;
	
	private Map<String, INmeService> services = new HashMap<>(); 
	private final INmeServiceEndpoint[] endpoints;
	
	public NmeServiceEngine(String fileName, INmeExecutor executor, INmeModels models, INmeSecurity security, INmeConfigContext parentCtx) throws NmeException {
		this.security = security;
		
		// Without a config file the engine uses the parent context as is and has no endpoints, so
		// init and stop do nothing, and services can only come from addService.
		if (fileName == null) {
			this.configCtx = parentCtx;
			endpoints = new INmeServiceEndpoint[0];
			
		} else {
			File f = parentCtx.resolveFile(fileName);
			this.configCtx = parentCtx.createLocalContext(f);
			
			
			ServiceConfigBean bean = NmeConfigUtil.setUpBean(f, new ServiceConfigBean(), configCtx);
			
			// The configuration is rejected when it lists services but no endpoints. The reverse,
			// endpoints with no services, is accepted.
			if (bean.getServices().length > 0 && bean.getEndpoints().length < 1) {
				throw new NmeConfigException(configCtx, "There are services defined but no endpoints");
			}
			
			// A single handler is built once and passed to every creator, so all configured
			// services share it.
			INmeAccessControlHandlerConfig.INmeAccessControlHandler handler = createAccesHandler(bean, models);
			
			for (INmeServiceCreator creator : bean.getServices()) {
				for (INmeService svc : creator.createServices(models, executor, security, handler, configCtx)) {
					// A duplicate name, whether from two creators or from one creator yielding two
					// services, makes put replace the earlier entry, but the throw then aborts
					// construction.
					Object old = services.put(svc.getName(), svc);
					if (old != null) {
						throw new NmeConfigException(configCtx, "Duplicate service '"+svc.getName()+"'");
					}
				}
			}
			endpoints = bean.getEndpoints();
		}
	}
	
	private INmeAccessControlHandlerConfig.INmeAccessControlHandler createAccesHandler(ServiceConfigBean bean, INmeModels models) {
		List<INmeAccessControlHandlerConfig.INmeAccessControlHandler> accessHandlers = new ArrayList<>();
		for (INmeAccessControlHandlerConfig cfg : bean.getAccessControlHandlers()) {
			accessHandlers.add(cfg.initialize(models.getDataModel(), configCtx));
		}
		
		// With no configured handlers access is unrestricted. A single handler is returned as is
		// rather than wrapped, and two or more are combined in a composite in configuration order.
		if (accessHandlers.isEmpty()) {
			return new FullAccessControlHandler();
		
		} else if (accessHandlers.size() == 1) {
			return accessHandlers.get(0);
			
		} else {
			return new CompositeAccessControlHandler(accessHandlers);
		}
		
	}

	public void init() throws NmeException {
		for (INmeServiceEndpoint ep : endpoints) {
			ep.startup(this, configCtx);
		}
	}
	
	public void stop() {
		for (INmeServiceEndpoint ep : endpoints) {
			// Each endpoint is stopped in its own try block, so a failure is only logged and the
			// remaining endpoints are still stopped.
			try {
				ep.stop();
			} catch (Throwable t) {
				NmeLog.warn(NmeServiceEngine.class, "Failed to stop endpoint "+ep.getEndpointInfo().getLabel(), t);
			}
		}
	}
	
	@Override
	public void execute(String serviceName, Element request, Element response, INmeServiceRequestInfo requestInfo) throws NmeException {
		INmeService svc = services.get(serviceName);
		if (svc == null) {
			// An unknown name surfaces as an unchecked IllegalStateException rather than
			// NmeException, before security is consulted.
			throw new IllegalStateException("No such service '"+serviceName+"'");
		}
		
		// Security sees the caller's request info together with the resolved service before the
		// service executes.
		security.actionCallService(requestInfo, svc);
		
		svc.execute(request, response, requestInfo);
	}

	@Override
	public Collection<String> getServiceNames() {
		// Returns a new sorted list each time, so changing it does not touch the service table.
		List<String> ret = new ArrayList<>();
		ret.addAll(services.keySet());
		Collections.sort(ret);
		
		return ret;
	}
	
	@Override
	public boolean isServiceDefined(String svcName) {
		return services.containsKey(svcName);
	}

	@Override
	public INmeService getService(String serviceName) {
		return services.get(serviceName);
	}

	@Override
	public INmeServiceEndpoint[] getEndpoints() {
		return endpoints;
	}
	
	/**
	 * Unlike the constructor's loop, this checks before inserting, so a rejected duplicate leaves
	 * the existing service registered.
	 */
	public synchronized void addService(INmeService svc, INmeConfigContext ctx) throws NmeConfigException {
		if (services.containsKey(svc.getName())) {
			throw new NmeConfigException(ctx, "Duplicate service '"+svc.getName()+"'");
		}
		
		services.put(svc.getName(), svc);
	}
}
