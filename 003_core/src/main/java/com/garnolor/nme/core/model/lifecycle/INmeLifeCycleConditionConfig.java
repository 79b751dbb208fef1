/*
 * Builds, for one master entity, a condition that returns true or false for a batch master record
 * and its attribute map; building may fail with NmeConfigException.
 */
package com.garnolor.nme.core.model.lifecycle;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;

import java.util.Map;

public interface INmeLifeCycleConditionConfig {

  interface INmeLifeCycleCondition {

    boolean evaluate(INmeBatchMasterRecord master, Map<String, Object> masterAttrs);

  }

  INmeLifeCycleCondition create(INmeMasterEntity master, INmeConfigContext context) throws NmeConfigException;

}
