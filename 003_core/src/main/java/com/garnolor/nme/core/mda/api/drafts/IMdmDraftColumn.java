/*
 * Describes a draft column that serves both as a filter column and as a persistent column. By
 * default its name is the toString of the wrapped MdmDraftColumn.
 */
package com.garnolor.nme.core.mda.api.drafts;

import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.shared.MdmDraftColumn;

public interface IMdmDraftColumn extends IMdmFilterColumn, INmePersistentColumn {
    MdmDraftColumn getDraftColumn();

    @Override
    default String getName() {
        return getDraftColumn().toString();
    }
}
