// Stand-in for the host's AbstractHierarchicalPage: a console page handler made of steps. The path
// below the page ("a/b/c/") is walked from the first step: a segment naming a child step of the
// current step (HierarchicalPageRegistry) moves to it; otherwise, under a collection step, it is an
// item id. The last step (or item) then renders (GET) or runs the action of the button pressed
// (POST, FormSubmitButton.ACTION_PARAMETER) into the page's container.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractHierarchicalPage {

    private HierarchicalPageStepBase firstStep;

    protected void setFirstStep(HierarchicalPageStepBase firstStep) {
        this.firstStep = firstStep;
    }

    public HierarchicalPageStepBase getFirstStep() {
        return firstStep;
    }

    /** @return the object the first step works on */
    protected abstract Object getInitialInput();

    /**
     * Handles a request of the page.
     * @param subPath the path below the page, e.g. "executor/42" (no leading '/')
     * @param container the page content to fill
     * @param breadcrumb filled with the labels of the steps walked
     * @return false when the path names no step or item
     */
    public boolean handleRequest(IWebRequest request, String subPath, IMessageResources res, Container container, List<String> breadcrumb)
            throws IOException {
        HierarchicalPageStepBase step = firstStep;
        Object object = step.getObject(getInitialInput());
        boolean item = false;
        breadcrumb.add(step.getLabel(object, res));
        List<String> segments = new ArrayList<>();
        for (String s : subPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        for (String segment : segments) {
            HierarchicalPageStepBase child = item ? null : HierarchicalPageRegistry.getInstance().getStep(step.getClass(), segment);
            if (child != null) {
                step = child;
                object = step.getObject(object);
            } else if (!item && step instanceof HierarchicalCollectionPageStepBase) {
                object = ((HierarchicalCollectionPageStepBase) step).getCollectionObject(object, segment);
                item = true;
            } else {
                return false;
            }
            breadcrumb.add(step.getLabel(object, res));
        }
        String actionId = "POST".equalsIgnoreCase(request.getMethod()) ? request.getParameter(FormSubmitButton.ACTION_PARAMETER) : null;
        if (item) {
            HierarchicalCollectionPageStepBase collection = (HierarchicalCollectionPageStepBase) step;
            if (actionId != null) {
                collection.doPostItem(object, request, actionId, container, res);
            } else {
                collection.doGetItem(object, request, container, res);
            }
        } else if (actionId != null) {
            step.doPost(object, request, actionId, container, res);
        } else {
            step.doGet(object, request, container, res);
        }
        return true;
    }
}
