/*
 * Holds the array of stream consumer definitions, starting empty so a configuration without
 * consumers gives a zero-length array.
 */
package com.garnolor.nme.internal.engine.stream;

/**
 * Configuration of stream consumers.
 */
public class NmeStreamConfigBean {
	private NmeStreamConsumerBean[] consumers = new NmeStreamConsumerBean[0];

	public NmeStreamConsumerBean[] getConsumers() {
		return consumers;
	}

	public void setConsumers(NmeStreamConsumerBean[] consumers) {
		this.consumers = consumers;
	}
	
}
