/*
 * Loads every master layer bean into a master view, keyed by name without regard to case, then
 * initializes persistence on each view. All views are created before any is given persistence, and
 * a repeated name, in any letter case, fails with a configuration error.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeMasterModel;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.internal.engine.model.beans.ModelBean;

import java.util.Collection;
import java.util.Collections;

public class NmeMasterModel implements INmeMasterModel {
    private final CaseInsensitiveKeyMap<NmeMasterView> views = new CaseInsensitiveKeyMap<>();

    public NmeMasterModel(ModelBean.MasterLayer[] masterLayers, INmeDataModel dataModel, INmePersistenceLayer persistence,
            INmeConfigContext ctx)
            throws NmeException {
        for (ModelBean.MasterLayer bean : masterLayers) {
            NmeMasterView view = new NmeMasterView(bean, dataModel, persistence, ctx);
            // Keys ignore case, so names differing only in case are reported as duplicates.
            Object old = this.views.put(view.getName(), view);
            if (old != null) {
                throw new NmeConfigException(ctx, "Duplicate master view '" + view.getName() + "'");
            }
        }
        // A second pass, so persistence starts only after every view has been built and checked
        // for duplicate names.
        for (NmeMasterView view : views.values()) {
            view.initializePersistence(persistence);
        }

    }

    @Override
    public INmeMasterView getMasterView(String name) {
        return views.get(name);
    }

    @Override
    public Collection<INmeMasterView> getMasterViews() {
        // Read-only view over the live map values.
        return Collections.unmodifiableCollection(views.values());
    }
}
