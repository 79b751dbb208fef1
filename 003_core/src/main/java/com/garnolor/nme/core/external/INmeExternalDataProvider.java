/*
 * Factory contract for external data: create binds a data model, master entity, parent-id entity
 * and config context into an INmeExternalData, which then fetches one result per record id, shaped
 * by flags.
 */
package com.garnolor.nme.core.external;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.trans.INmeExternalDataResult;

public interface INmeExternalDataProvider {
    public interface INmeExternalData {
        INmeExternalDataResult getData(long recordId, int flags) throws NmeException;
    }

    INmeExternalData create(INmeDataModel dataModel, INmeMasterEntity masterEntity, INmeMasterEntity parentIdEntity, INmeConfigContext configContext) throws NmeConfigException;
}
