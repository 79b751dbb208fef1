/*
 * Builds, for one master entity, a life-cycle step that is applied to a batch master record and
 * its attribute map; building may fail with NmeConfigException.
 */
package com.garnolor.nme.core.model.lifecycle;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;

import java.util.Map;

public interface INmeMasterLifeCycleConfig {

  interface INmeMasterLifeCycle {

    /**
     * No-op implementation: the lambda ignores both arguments and returns without doing anything.
     */
    INmeMasterLifeCycle NOTHING = (r, u) -> {
    };

    void update(INmeBatchMasterRecord master, Map<String, Object> masterAttrs);

  }

  INmeMasterLifeCycle create(INmeMasterEntity master, INmeConfigContext context) throws NmeConfigException;

}
