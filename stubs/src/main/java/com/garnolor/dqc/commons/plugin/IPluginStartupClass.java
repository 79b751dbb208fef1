// Stand-in for the host's IPluginStartupClass: the class a plug-in names to run once when the server loads it.
package com.garnolor.dqc.commons.plugin;

public interface IPluginStartupClass {

    void pluginStart(PluginConfiguration config);
}
