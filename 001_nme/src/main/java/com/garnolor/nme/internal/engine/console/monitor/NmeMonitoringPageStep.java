/*
 * Root step of the monitoring tree: it shows a prompt to pick a subsection, labels itself
 * "Monitoring", and hands its parent object unchanged to the child steps.
 */
package com.garnolor.nme.internal.engine.console.monitor;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;

/**
 * Top-level monitoring page step.
 */
public class NmeMonitoringPageStep extends HierarchicalPageStepBase {

  /**
   * {@inheritDoc}
   */
  @Override
  public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress) {
    container.addParagraph("Please select a monitoring subsection from the menu on the left.");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel(Object element, IMessageResources res) {
    return "Monitoring";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getObject(Object parentObject) {
    return parentObject;
  }

}
