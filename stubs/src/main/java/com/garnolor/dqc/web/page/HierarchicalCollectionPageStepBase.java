// Stand-in for the host's HierarchicalCollectionPageStepBase: a page step listing a collection whose
// items have their own pages one level below (".../step/<id>/"): the item is found by id
// (getCollectionObject) and rendered by doGetItem, its actions run by doPostItem.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

import java.io.IOException;

public abstract class HierarchicalCollectionPageStepBase extends HierarchicalPageStepBase {

    public abstract void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException;

    /**
     * Runs an action of an item page; by default renders the item as for a GET.
     */
    public void doPostItem(Object element, IWebRequest request, String actionId, Container container, IMessageResources res) throws IOException {
        doGetItem(element, request, container, res);
    }

    /** @return the item of that id, or null when there is none */
    public abstract Object getCollectionObject(Object parentObject, String id);
}
