/*
 * Links two master entities through an external data provider instead of key columns. The
 * constructor picks the forward or reverse name from the configuration and asks the configured
 * provider factory to create a data source for this parent and child pair. getData then passes the
 * record id and the limit straight to that source.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.external.INmeExternalDataProvider;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterExternalRelationship;
import com.garnolor.nme.core.model.trans.INmeExternalDataResult;
import com.garnolor.nme.engine.model.external.ExternalRelationshipConfig;

class NmeMasterExternalRelationship implements INmeMasterExternalRelationship {
    private final String relName;

    private final INmeMasterEntity childType;
    private final INmeMasterEntity parentType;

    private boolean backward;

    private final INmeExternalDataProvider.INmeExternalData dataProvider;

    NmeMasterExternalRelationship(ExternalRelationshipConfig rel, INmeMasterEntity childType,
            INmeMasterEntity parentType, INmeDataModel dataModel, boolean backward, INmeConfigContext ctx)
            throws NmeConfigException {
        // One configuration entry can yield two objects, one per direction, told apart by the
        // backward flag and by name.
        this.relName = backward ? rel.getReverseName() : rel.getName();
        this.childType = childType;
        this.parentType = parentType;
        this.backward = backward;
        // Created once, at configuration time, and kept for every later getData call.
        this.dataProvider = rel.getDataProvider().create(dataModel, parentType, childType, ctx);
    }


    public INmeMasterEntity getParent() {
        return parentType;
    }

    public INmeMasterEntity getChild() {
        return childType;
    }

    public INmeExternalDataResult getData(long id, int maxCount) throws NmeException {
        return dataProvider.getData(id, maxCount);
    }

    @Override
    public String getName() {
        return relName;
    }

    public boolean isBackward() {
        return backward;
    }
}
