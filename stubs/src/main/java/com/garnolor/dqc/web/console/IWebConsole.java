// Stand-in for the host's IWebConsole: the server's web console, where components add menu items and page handlers.
package com.garnolor.dqc.web.console;

public interface IWebConsole {

    void registerMenuItem(String groupKey, String itemKey, String path);

    void registerPageHandler(String name, Object handler);
}
