/*
 * Adapts a received JMS request to the stream message interface. It exposes the message id, the
 * text or byte stream body, the headers and acknowledgement. Checked JMS and IO exceptions become
 * NmeException, except in getHeader, which logs and returns null.
 */
package com.garnolor.nme.internal.engine.stream;

import com.garnolor.dqc.jms.JmsRequest;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.stream.INmeStreamMessageTransformerConfig;
import com.garnolor.nme.util.NmeLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;

import javax.jms.JMSException;

public class NmeJmsMessage implements INmeStreamMessageTransformerConfig.INmeStreamMessage{
	
	private final JmsRequest request;
	
	public NmeJmsMessage(JmsRequest request){
		this.request = request;
	}
	@Override
	public String getMessageId() throws NmeException{
		try{
			// The id comes from the underlying JMS message, not from the request headers.
			return this.request.getMessage().getJMSMessageID();
		}catch(JMSException e){
			throw new NmeException(e);
		}
	}
	@Override
	public String getText() throws NmeException{
		try{
			return this.request.getText();
		}catch(IOException e){
			throw new NmeException(e);
		}
	}
	public InputStream getInputStream() throws NmeException {
		try {
			return this.request.getInputStream();
		}catch(IOException e) {
			throw new NmeException(e);
		}
	}
	@Override
	public Object getHeader(String name){
		//let's try if it is not one of default headers
		if (name.startsWith("JMS")){
			try{
				if ("JMSTimestamp".equals(name)){
					//the timestamp is returned as a date
					return new Date(this.request.getMessage().getJMSTimestamp());
				}
				if ("JMSMessageID".equals(name)){
					return this.request.getMessage().getJMSMessageID();
				}
				if ("JMSPriority".equals(name)){
					return this.request.getMessage().getJMSPriority();
				}
				if ("JMSCorrelationID".equals(name)){
					return this.request.getMessage().getJMSCorrelationID();
				}
				if ("JMSType".equals(name)){
					return this.request.getMessage().getJMSType();
				}
			}catch(JMSException e){
				// A failing header read is logged and yields null instead of an exception, so
				// callers cannot tell it apart from a missing header.
				NmeLog.warn(NmeJmsMessage.class, "Failed to get header "+ name, e);
				return null;
			}
		}
		return this.request.getRequestHeader(name);
	}
	@Override
	public Set<String> getHeaderNames(){
		return this.request.getRequestHeaders();
	}
	@Override
	public void acknowledge() throws Exception{
		// Needed because sessions consuming these messages use client acknowledgement; without
		// this call the broker does not consider the message consumed.
		this.request.getMessage().acknowledge();
	}
}
