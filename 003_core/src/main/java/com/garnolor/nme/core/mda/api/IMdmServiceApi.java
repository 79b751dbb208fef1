/*
 * Top-level API: one entity service per model entity, plus a single draft service.
 */
package com.garnolor.nme.core.mda.api;

import com.garnolor.nme.core.mda.api.drafts.IMdmDraftServiceApi;
import com.garnolor.nme.core.model.INmeEntityBase;

public interface IMdmServiceApi {
    IMdmEntityServiceApi getEntityServiceApi(INmeEntityBase nmeEntity);

    IMdmDraftServiceApi getDraftServiceApi();
}
