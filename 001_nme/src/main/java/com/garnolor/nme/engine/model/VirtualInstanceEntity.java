/*
 * Configuration bean for a virtual instance master entity: createType builds an
 * NmeVirtualInstanceMasterEntity from this bean, the instance model, the master view and the
 * context.
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.internal.engine.model.AbstractMasterEntity;
import com.garnolor.nme.internal.engine.model.NmeMasterView;
import com.garnolor.nme.internal.engine.model.NmeVirtualInstanceMasterEntity;
import com.garnolor.nme.internal.engine.model.beans.AbstractMasterEntityBean;

public class VirtualInstanceEntity extends AbstractMasterEntityBean {

    /**
     * Instance entity name, held as a plain string through the getter and setter; nothing in this
     * class checks that such an entity exists.
     */
    private String instanceEntity;

    @Override
    public AbstractMasterEntity createType(INmeInstanceModel instanceLayer, NmeMasterView view, INmeConfigContext ctx) throws NmeConfigException {
        return new NmeVirtualInstanceMasterEntity(this, instanceLayer, view, ctx);
    }

    public String getInstanceEntity() {
        return instanceEntity;
    }

    public void setInstanceEntity(String instanceEntity) {
        this.instanceEntity = instanceEntity;
    }
}
