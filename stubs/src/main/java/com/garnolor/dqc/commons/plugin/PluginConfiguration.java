// Stand-in for the host's PluginConfiguration: the plug-in's configuration; its message resources are the
// project's messages.properties on the class path, formatted with MessageFormat.
package com.garnolor.dqc.commons.plugin;

import com.garnolor.dqc.commons.messages.IMessageResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class PluginConfiguration {

    private static final String MESSAGES = "messages.properties";
    private static PluginConfiguration instance;

    private final Properties messages = new Properties();
    private final IMessageResources messageResources = (key, args) -> {
        String text = messages.getProperty(key);
        return text == null ? key : MessageFormat.format(text, args);
    };

    private PluginConfiguration() {
        try (InputStream in = PluginConfiguration.class.getClassLoader().getResourceAsStream(MESSAGES)) {
            if (in != null) {
                messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized PluginConfiguration getInstance() {
        if (instance == null) {
            instance = new PluginConfiguration();
        }
        return instance;
    }

    public IMessageResources getMessageResources() {
        return messageResources;
    }
}
