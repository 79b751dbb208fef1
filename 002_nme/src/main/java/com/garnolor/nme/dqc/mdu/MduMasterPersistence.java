/*
 * Batch persistence for master matching that keeps MduPersistence behaviour except for
 * single-group ids.
 */
package com.garnolor.nme.dqc.mdu;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;

import java.util.Map;

public class MduMasterPersistence extends MduPersistence {
    public MduMasterPersistence(INmeBatchTransaction trans, INmeInstanceEntity entity, MduAccessor repoAcc, boolean noMatchMode, IRecordFormat fmt, Map<String, RuntimeDataType> reqCols, String lookupName) throws NmeException {
        super(trans, entity, repoAcc, noMatchMode, fmt, reqCols, lookupName);
    }

    @Override
    public long getNextSingleGroupId() {
        return 0;
    }
}
