/*
 * Lets a PME call run a named NME service. createExecutor fetches the NME service executor from
 * the configuration context, asserts that it exists and that the configured service name is
 * defined, and returns a SvcExecutor bound to both. On each execution, SvcExecutor builds an empty
 * response document, has the NME executor fill it from the input element, and returns its root. It
 * rethrows NmeException as PmeException. PmeNmeServiceRequestInfo wraps the PME execution context
 * so the NME side can read the caller's identity and correlation id.
 */
package com.garnolor.nme.ext.pme;

import com.garnolor.adt.internal.pme.engine.PmeConfigUtil;
import com.garnolor.adt.pme.core.IPmeCall;
import com.garnolor.adt.pme.core.IPmeConfigContext;
import com.garnolor.adt.pme.core.IPmeExecutionContext;
import com.garnolor.adt.pme.core.PmeConfigException;
import com.garnolor.adt.pme.core.PmeException;
import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.core.services.INmeServiceExecutor;

import org.w3c.dom.Element;

/**
 * The PME Call handler for the NME Services.
 */
public class NmeCall implements IPmeCall {
	/** Define the service to execute. */
	private String serviceName;
	
	
	/**
	 * serviceName must be set before this runs. Both checks happen here, at configuration time,
	 * before any executor is built.
	 */
	public IPmeCallExecutor createExecutor(final IPmeConfigContext ctx) throws PmeConfigException {
		INmeServiceExecutor executor = (INmeServiceExecutor) ctx.getComponentService(INmeServiceExecutor.class);
		PmeConfigUtil.assertNotNull(executor, "Cannot locate NME Executor", ctx);
		PmeConfigUtil.assertTrue(executor.isServiceDefined(serviceName), "NME service '" + serviceName + "' not present", ctx);
		return new SvcExecutor(executor, serviceName);
	}

	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	private static class SvcExecutor implements IPmeCallExecutor {
		private final INmeServiceExecutor executor;
		private final String svcName;
		
		public SvcExecutor(INmeServiceExecutor executor, String serviceName) {
			this.executor = executor;
			this.svcName = serviceName;
		}
		
		public Element execute(Element input, IPmeExecutionContext executionContext) throws PmeException {
			// A fresh document holds the output of each call. For a service named orders, the root
			// element is ordersResponse.
			Element el = XmlDomUtil.createSingleElementDocument(svcName + "Response");
			try {
				executor.execute(svcName, input, el, new PmeNmeServiceRequestInfo(executionContext));
				return el;
			} catch (NmeException e) {
				// NME failures leave this method only as PmeException, the one checked type its
				// signature allows.
				throw new PmeException(e);
			}
		}
	}
	
	/**
	 * Adapter from the {@link IPmeExecutionContext} used by PME to {@link INmeServiceRequestInfo} used by NME.
	 */
	public static class PmeNmeServiceRequestInfo implements INmeServiceRequestInfo {
		private final IPmeExecutionContext executionContext;
		
		public PmeNmeServiceRequestInfo(IPmeExecutionContext executionContext) {
			this.executionContext = executionContext;
		}

		public IIdentity getIdentity() {
			return executionContext.getIdentity();
		}

		public String getHeader(String name) {
			return "";
		}

		public Long getCorrelationId() {			
			return executionContext.getCorrelationId();
		}
	}
}
