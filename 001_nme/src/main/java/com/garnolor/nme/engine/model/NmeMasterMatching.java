package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;

/**
 * Defines a {@link INmeMasterMatchingConfiguration} that does not contains any matching columns.
 *
 */
public class NmeMasterMatching implements INmeMasterMatchingConfiguration {

  @Override
  public INmeMasterMatchingConfigurationOutput create(INmeConfigContext configContext) {
    // The output is created without error; the exception is thrown only when getMatchingColumns is
    // called.
    return () -> {
      throw new NmeException("NmeMasterMatching does not contains matching columns.");
    };
  }
}
