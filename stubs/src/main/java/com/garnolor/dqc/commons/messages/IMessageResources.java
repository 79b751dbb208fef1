// Stand-in for the host's IMessageResources: localized messages by key, with MessageFormat arguments.
package com.garnolor.dqc.commons.messages;

public interface IMessageResources {

    String getMessage(String key, Object... args);
}
