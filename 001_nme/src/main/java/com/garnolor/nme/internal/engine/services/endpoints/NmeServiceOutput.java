/*
 * Pairs the DOM element a service writes its result into with the response it will go to. flush
 * passes the object back to its message format, which serializes the element. Callers fill
 * getContent first and call flush once afterwards.
 */
package com.garnolor.nme.internal.engine.services.endpoints;

import com.garnolor.dqc.io.commons.IResponse;
import com.garnolor.nme.internal.engine.services.endpoints.INmeMessageFormatFactory.INmeMessageFormat;
import com.garnolor.nme.internal.engine.services.endpoints.INmeMessageFormatFactory.INmeServiceOutput;

import java.io.IOException;

import org.w3c.dom.Element;

public class NmeServiceOutput implements INmeServiceOutput {

	private final INmeMessageFormat format;
	private final IResponse response;
	private final Element responseEl;
	

	public NmeServiceOutput(INmeMessageFormat format, IResponse response, Element responseEl) {
		this.format = format;
		this.response = response;
		this.responseEl = responseEl;
	}

	@Override
	public Element getContent() {
		return responseEl;
	}

	@Override
	public void flush() throws IOException {
		format.writeResponse(response, this);
	}

}
