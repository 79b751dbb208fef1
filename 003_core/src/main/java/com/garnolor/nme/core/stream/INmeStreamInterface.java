/*
 * Lists the stream consumers and looks one up by its name.
 */
package com.garnolor.nme.core.stream;

import java.util.Collection;

public interface INmeStreamInterface {
    Collection<INmeStreamConsumer> getConsumers();
    INmeStreamConsumer getConsumerByName(String consumerName);
}
