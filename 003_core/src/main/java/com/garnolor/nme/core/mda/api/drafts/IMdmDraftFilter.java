/*
 * Extends the entity filter with a collection of allowed workflow and step pairs. Each pair is
 * exposed through the nested step interface.
 */
package com.garnolor.nme.core.mda.api.drafts;

import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;

import java.util.Collection;

public interface IMdmDraftFilter extends IMdmEntityFilter {
    interface IMdmDraftFilterStep {
        String getWorkflow();

        String getStep();
    }

    Collection<IMdmDraftFilterStep> getAllowedSteps();
}
