/*
 * Sets up the console's interfaces page. The engine given to the constructor becomes the initial
 * input, and NmeInterfacesPageStep is the entry step. The services, batch load, stream and batch
 * export steps are registered beneath it in the shared page registry, each under its own PATH.
 */
package com.garnolor.nme.internal.engine.console.interfaces;

import com.garnolor.dqc.web.page.AbstractHierarchicalPage;
import com.garnolor.dqc.web.page.HierarchicalPageRegistry;
import com.garnolor.nme.internal.engine.NmeEngine;

/**
 * Page of running interfaces.
 *
 */
public class NmeInterfacesPage extends AbstractHierarchicalPage {
  public static final String PATH_ROOT = "nmeInterfaces";

  /**
   * Returned as the initial input and handed unchanged down the steps, whose doGet methods cast it
   * back.
   */
  private NmeEngine engine;

  public NmeInterfacesPage(NmeEngine mdcServerComponent) {
    this.engine = mdcServerComponent;
    setFirstStep(new NmeInterfacesPageStep());

    HierarchicalPageRegistry.getInstance()
        .addStep(NmeInterfacesPageStep.class, ServicesPageStep.PATH, new ServicesPageStep());
    HierarchicalPageRegistry.getInstance()
        .addStep(NmeInterfacesPageStep.class, BatchLoadsPageStep.PATH, new BatchLoadsPageStep());
    HierarchicalPageRegistry.getInstance().addStep(NmeInterfacesPageStep.class, StreamPageStep.PATH,
        new StreamPageStep());
    HierarchicalPageRegistry.getInstance()
    .addStep(NmeInterfacesPageStep.class, BatchExportsPageStep.PATH, new BatchExportsPageStep());
  }

  @Override
  protected Object getInitialInput() {
    return engine;
  }
}
