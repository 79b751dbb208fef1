/*
 * Provides a plugin factory that mounts the engine's REST interface, configured through bean
 * properties: mount path, a comma-separated list of listener names and a pretty-print flag.
 * createPlugin copies these settings into an NmeRestPluginImpl. Its init builds one Spring
 * annotation web application context holding the controllers, services and validator. Before that
 * context is deployed, it registers the engine, the pretty-print setting and, if present, the
 * history component as singletons. The same context is then mounted on every named Jetty listener
 * from the HttpDispatcher component, with a redirect from the bare path to the path plus a
 * trailing slash.
 */
package com.garnolor.nme.rest;

import com.garnolor.dqc.web.IHttpDispatcher;
import com.garnolor.dqc.web.RedirectHandler;
import com.garnolor.dqc.web.jetty.IJettyListener;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.plugin.INmePluginFactory;
import com.garnolor.nme.core.plugin.history.INmeHistory;
import com.garnolor.nme.rest.config.NmeRestConfig;
import com.garnolor.nme.rest.controller.EventHandlersController;
import com.garnolor.nme.rest.controller.HistoryController;
import com.garnolor.nme.rest.controller.InstanceController;
import com.garnolor.nme.rest.controller.InstanceOverridesController;
import com.garnolor.nme.rest.controller.InterfaceController;
import com.garnolor.nme.rest.controller.MasterController;
import com.garnolor.nme.rest.controller.MasterManualController;
import com.garnolor.nme.rest.controller.MasterOverridesController;
import com.garnolor.nme.rest.controller.NmeRestController;
import com.garnolor.nme.rest.controller.RestIntroController;
import com.garnolor.nme.rest.controller.SourceSystemsController;
import com.garnolor.nme.rest.controller.StatisticsController;
import com.garnolor.nme.rest.controller.TasksController;
import com.garnolor.nme.rest.logging.LoggingContext;
import com.garnolor.nme.rest.service.InstanceService;
import com.garnolor.nme.rest.service.MasterService;
import com.garnolor.nme.rest.validation.QueryParamsValidator;

import java.util.StringTokenizer;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Rest plugin provides a REST interface for the engine.
 *
 *
 */
public class NmeRestPlugin implements INmePluginFactory {

	/**
	 * Configuration bean that can be injected into NME Rest plugin context.
	 */
	public static class NmeRestPluginConfig implements INmeRestPluginConfig {
		public final boolean prettyPrint;
		
		/**
		 * The Boolean argument is unboxed into the primitive field, so a null argument throws
		 * NullPointerException here.
		 */
		public NmeRestPluginConfig(Boolean prettyPrint) {
			this.prettyPrint = prettyPrint;
		}
		
		@Override
		public boolean isPrettyPrint() {
			return prettyPrint;
		}
	}

	/**
	 * Default mount path; NmeRestPluginImpl strips any trailing slashes from it.
	 */
	private String path = "/nme-rest";
	/**
	 * Comma-separated list of listener names; init trims each name and looks it up in the
	 * HttpDispatcher.
	 */
	private String listener = "nme_rest";
    private boolean prettyPrint = false;
    /**
     * Only whether this is non-null is checked, in createPlugin.
     */
    private String security = null;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getListener() {
		return listener;
	}
	public void setListener(String listener) {
		this.listener = listener;
	}
    public boolean getPrettyPrint() {
        return prettyPrint;
    }
    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }
    
    /** @deprecated in favor of HttpDispatcher security configuration */
    public String getSecurity() {
        return security;
    }
    
    /** @deprecated in favor of HttpDispatcher security configuration */
    public void setSecurity(String security) {
        this.security = security;
    }

	public int getOrder() {
		return 100;
	}

	public INmePlugin createPlugin(INmeEngine engine, INmeConfigContext context) throws NmeException {
	    // The obsolete attribute is reported as a config problem, but the plugin is still created.
	    if (security != null) {
	        context.addConfigProblem("REST Plugin security attribute is used. It is obsolete, use configuration in HttpDispatcher.");
	    }
		return new NmeRestPluginImpl(this, engine, context);
	}

	/**
	 * Takes a snapshot of the factory's settings at construction, so setter calls on the factory
	 * afterwards do not change a created plugin.
	 */
	private static class NmeRestPluginImpl implements INmePluginFactory.INmePlugin {
		private final INmeConfigContext ctx;
		private final INmeEngine engine;
		private final String path;
		private final String listener;
        private final boolean prettyPrint;
		
		public NmeRestPluginImpl(NmeRestPlugin bean, INmeEngine engine, INmeConfigContext context) throws NmeException {
			this.engine = engine;
			ctx = context;
			String p = bean.getPath();
			// Trailing slashes are removed only when the path is longer than one character:
			// "/nme-rest//" becomes "/nme-rest", while "/" is kept as it is.
			if (p.length() > 1) {
				while (p.endsWith("/")) {
					p = p.substring(0, p.length() - 1);
				}
			}
			this.path = p;
			this.listener = bean.getListener();
			this.prettyPrint = bean.getPrettyPrint();
		}

		public void init() throws NmeConfigException {
			AnnotationConfigWebApplicationContext appContext = new AnnotationConfigWebApplicationContext();
			
			// Spring runs bean factory post-processors while the context refreshes, so these
			// objects become ready-made singletons that controllers can have injected instead of
			// being constructed by Spring.
			appContext.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory bf) -> {
                bf.registerSingleton("nmeRestFoo", new NmeRestPluginConfig(prettyPrint));
            });
			
			appContext.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory bf) -> {
				bf.registerSingleton("nmeEngine", engine);
			});
			appContext.register(NmeRestController.class);
			appContext.register(RestIntroController.class);
			appContext.register(EventHandlersController.class);
			appContext.register(InstanceController.class);
			appContext.register(MasterController.class);
			appContext.register(SourceSystemsController.class);
			appContext.register(TasksController.class);
			appContext.register(InterfaceController.class);
			appContext.register(StatisticsController.class);
			appContext.register(InstanceService.class);
			appContext.register(MasterService.class);
			appContext.register(InstanceOverridesController.class);
			appContext.register(MasterOverridesController.class);
			appContext.register(MasterManualController.class);
			appContext.register(LoggingContext.class);
			
			appContext.register(QueryParamsValidator.class);
			
			// The history bean and HistoryController are added only when an INmeHistory component
			// is available.
			maybeAddHistoryController(appContext);

            appContext.register(NmeRestConfig.class);

			IHttpDispatcher httpDispatcher = ctx.getComponentService(IHttpDispatcher.class);
			// The context is closed before throwing, so a failed init leaves no half-configured
			// context behind.
			if (httpDispatcher == null) {
				appContext.close();
				throw new NmeConfigException(ctx, "Could not find required HttpDispatcher component.");				
			}

			// For example "nme_rest, admin" is split on commas and each token trimmed, giving
			// "nme_rest" and "admin". A name with no listener aborts init only after the listeners
			// earlier in the list have already been deployed.
			StringTokenizer st = new StringTokenizer(listener, ",");
			while (st.hasMoreTokens()) {
			    String listenerName = st.nextToken().trim();

			    IJettyListener jettyListener = httpDispatcher.getListener(listenerName);
	            if (jettyListener == null) {
	                appContext.close();
	                throw new NmeConfigException(ctx, "Could not find listener with name '" + listenerName + "'");
	            }
			    
			    deploy(jettyListener, appContext);
			}
		}

        private void deploy(IJettyListener jettyListener, AnnotationConfigWebApplicationContext appContext)
                throws NmeConfigException {
            // A request for the exact path, e.g. "/nme-rest", is redirected to "/nme-rest/".
            // Everything below that path is served by the shared Spring context.
            jettyListener.deploy(path, new RedirectHandler(path + "/"));
			jettyListener.deploy(path + "/*", appContext);
        }

		public void stop() {
		}

		private void maybeAddHistoryController(AnnotationConfigWebApplicationContext appContext) {
			INmeHistory history = ctx.getComponentService(INmeHistory.class);
			if (history != null) {
				appContext.addBeanFactoryPostProcessor((ConfigurableListableBeanFactory bf) -> {
					bf.registerSingleton("nmeHistory", history);
				});
				appContext.register(HistoryController.class);
			}
		}
	}

}
