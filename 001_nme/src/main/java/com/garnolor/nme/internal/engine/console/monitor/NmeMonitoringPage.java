/*
 * Assembles the monitoring page tree. The constructor sets NmeMonitoringPageStep as the root and
 * registers each child step in the shared HierarchicalPageRegistry under a path segment below that
 * root. getInitialInput supplies the engine as the object that steps receive and pass down.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.web.page.AbstractHierarchicalPage;
import com.garnolor.dqc.web.page.HierarchicalPageRegistry;
import com.garnolor.nme.core.persistence.INmePersistenceSet;
import com.garnolor.nme.internal.engine.NmeEngine;

/**
 * Hierarchical page for monitoring NME runtime.
 */
public class NmeMonitoringPage extends AbstractHierarchicalPage {
  /** Path used for this page */
  public static final String PATH_ROOT = "nmeMonitoring";
  
  /** The NME engine */
  private NmeEngine engine;
  
  /**
   * Constructor.
   * 
   * @param engine The NME engine
   * @param persistenceSet The persistence set
   */
  public NmeMonitoringPage(NmeEngine engine, INmePersistenceSet persistenceSet) {
    this.engine = engine;
    
    setFirstStep(new NmeMonitoringPageStep());
    // The registry is a process-wide instance, so these registrations are keyed by the root step's
    // class, not by this page object.
    HierarchicalPageRegistry.getInstance().addStep(NmeMonitoringPageStep.class, "operationPlan", new ConsolidationPlanPageStep(engine));
    HierarchicalPageRegistry.getInstance().addStep(NmeMonitoringPageStep.class, ExecutionStatusPageStep.PATH, new ExecutionStatusPageStep(engine));
    // The event-handler step is registered only when the engine has a data model.
    if (engine.getDataModel() != null) {
      HierarchicalPageRegistry.getInstance().addStep(NmeMonitoringPageStep.class, "eventHandlers", new EventHandlerPageStep(engine));
    }
    HierarchicalPageRegistry.getInstance().addStep(NmeMonitoringPageStep.class, "persistence", new PersistencePageStep(persistenceSet));
    HierarchicalPageRegistry.getInstance().addStep(NmeMonitoringPageStep.class, "eventHandlerFinished", new EventHandlerFinishedPageStep(engine));
    HierarchicalPageRegistry.getInstance().addStep(NmeMonitoringPageStep.class, "parameters", new RuntimeParametersPageStep(engine));
    HierarchicalPageRegistry.getInstance().addStep(NmeMonitoringPageStep.class, "statistics", new StatisticsPageStep(engine));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected Object getInitialInput() {
    return engine;
  }
}
