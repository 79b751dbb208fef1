package com.garnolor.nme.core.plugin;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;

/**
 * Factory for an engine plugin.
 */
public interface INmePluginFactory {

  /**
   * Plugins are invoked in order defined by this method.
   * 
   * @return number indicating invocation order of this plugin
   */
  int getOrder();

  /**
   * Instantiate a plugin.
   * 
   * @param engine engine
   * @param configContext config context
   * @return plugin instance
   * @throws NmeException
   */
  INmePlugin createPlugin(INmeEngine engine, INmeConfigContext configContext) throws NmeException;

  /**
   * Engine plugin.
   */
  public interface INmePlugin {

    /**
     * Initialize plugin. This should trigger necessary onetime migration and startup actions of the plugin.
     * 
     * @throws NmeConfigException
     */
    void init() throws NmeConfigException ;

    /**
     * Stop the plugin.
     */
    void stop();
  }
}
