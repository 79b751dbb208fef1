/*
 * Adds the SOAP envelope that wraps the response element and the service name, which getSoapAction
 * returns as the SOAP action. Writing still goes through the inherited flush.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.io.commons.IResponse;
import com.garnolor.nme.internal.engine.services.endpoints.INmeMessageFormatFactory.INmeMessageFormat;

import org.w3c.dom.Element;

public class NmeSoapOutput extends NmeServiceOutput {

	private final String svcName;
	private final Element soapEnv;
	
	public NmeSoapOutput(INmeMessageFormat format, IResponse response, Element responseEl, Element soapEnv, String svcName) {
		super(format, response, responseEl);
		this.svcName = svcName;
		this.soapEnv = soapEnv;
	}
	
	public String getSoapAction() {
		return svcName;
	}

	public Element getSoapEnvelope() {
		return soapEnv;
	}

}
