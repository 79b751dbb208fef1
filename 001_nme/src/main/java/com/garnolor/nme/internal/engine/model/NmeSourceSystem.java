/*
 * Builds a source system from its bean. It keeps the name and registers each instance mapping as
 * an origin id, linking that id both here and on its instance entity.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.internal.engine.model.beans.SourceSystemBean;

import java.util.Collection;

public class NmeSourceSystem implements INmeSourceSystem {

    private final String name;
    private final CaseInsensitiveKeyMap<INmeOriginId> originIds = new CaseInsensitiveKeyMap<>();

    public NmeSourceSystem(
            SourceSystemBean sysBean,
            NmeOriginRegistry originRegistry,
            INmeConfigContext ctx
    )
        throws NmeConfigException
    {
        // The name is set before the loop because this object is passed to the registry while
        // still under construction.
        name = sysBean.getName();
        for (SourceSystemBean.OriginId orBean : sysBean.getInstanceMappings()) {
            NmeOriginId id = originRegistry.registerOriginId(orBean, this, ctx);

            // The id is stored under its name in a case-insensitive keyed map, and the same id is
            // then handed to its instance entity.
            originIds.put(id.getName(), id);
            id.getInstanceEntity().registerOriginId(id);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public Collection<INmeOriginId> getOriginIds() {
        return originIds.values();
    }

    @Override
    public String toString() {
        return name;
    }
}
