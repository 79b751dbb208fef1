// Stand-in for the host's HierarchicalPageStepBase: one step (level) of a hierarchical console
// page. The step works on an object that it derives from its parent step's object (getObject);
// a GET renders it (doGet), a POST runs the action of the button pressed (doPost). Child steps are
// registered under the step's class in HierarchicalPageRegistry.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

import java.io.IOException;

public abstract class HierarchicalPageStepBase {

    public abstract void doGet(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException;

    /**
     * Runs the action; by default renders the page as for a GET.
     */
    public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) throws IOException {
        doGet(element, request, container, res);
    }

    /** @return the step's title (breadcrumb) */
    public abstract String getLabel(Object element, IMessageResources res);

    /** @return the object of this step, from the parent step's object */
    public abstract Object getObject(Object parentObject);
}
