/*
 * Entry step of the interfaces page: it only shows a prompt to choose an interface and passes the
 * engine through to its child steps.
 */
package com.garnolor.nme.internal.engine.console.interfaces;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;

/**
 * Page step for the interfaces page.
 *
 */
public class NmeInterfacesPageStep extends HierarchicalPageStepBase {
  @Override
  public void doGet(Object element, IWebRequest request, Container container, IMessageResources res) {
    container.addParagraph("Please select an interface from the menu on the left.");
  }

  @Override
  public String getLabel(Object element, IMessageResources res) {
    return "Interfaces";
  }

  /**
   * Passing the parent object through is what lets the registered child steps receive the engine
   * as their element.
   */
  @Override
  public Object getObject(Object parentObject) {
    return parentObject;
  }
}
