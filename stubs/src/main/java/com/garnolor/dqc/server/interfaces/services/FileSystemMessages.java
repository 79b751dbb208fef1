// Stand-in for the host's FileSystemMessages: the messages of a file-system refresh.
package com.garnolor.dqc.server.interfaces.services;

import java.util.ArrayList;
import java.util.List;

public class FileSystemMessages {

    private final List<String> messages = new ArrayList<>();

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }
}
