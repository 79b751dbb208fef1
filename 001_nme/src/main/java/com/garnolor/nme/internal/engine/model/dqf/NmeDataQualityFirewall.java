/*
 * Hands out per-entity data quality services, each built from the model given here, with the
 * security object passed to the two identify variants. Every create call constructs a new service.
 * findOrigin is the shared helper the cleanse and identify services use to pick an entity's origin
 * id for a source system.
 */
package com.garnolor.nme.internal.engine.model.dqf;

import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeDataQualityFirewall;
import com.garnolor.nme.core.model.INmeIdentifyFirewall;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeSourceSystem;
import com.garnolor.nme.core.security.INmeSecurity;

/**
 * Data quality firewall creating cleanse, merge, identify and validate services.
 */
public class NmeDataQualityFirewall implements INmeDataQualityFirewall {
  private final INmeDataModel model;
  private final INmeSecurity security;

  public NmeDataQualityFirewall(INmeSecurity security, INmeDataModel model) {
    this.security = security;
    this.model = model;
  }

  @Override
  public INmeDqfCleanseService createCleanseService(INmeInstanceEntity instanceEntity) {
    return new NmeDqfCleanseService(model, instanceEntity);
  }

  @Override
  public INmeDqfMergeService createMergingService(INmeMasterEntity masterEntity) {
    return new NmeDqfMergingService(model, masterEntity);
  }

  @Override
  public INmeIdentifyFirewall.INmeDqfIdentifyService createIdentifyService(INmeMasterEntity masterEntity) {
    return new NmeDqfIdentifyService(security, model, masterEntity);
  }

  @Override
  public INmeIdentifyFirewall.INmeDqfMasterIdentifyService createMasterIdentifyService(INmeMasterEntity masterEntity) {

    // Only a MIXED master entity yields a master identify service; every other master type ends in
    // a RuntimeException.
    switch (masterEntity.getMasterType()) {

      case MIXED:

        return new NmeDqfMasterIdentifyService(security, model, masterEntity);

      case AUTHORED:

        throw new RuntimeException(" Missing feature - master identify on authored entity.");

      default:

        throw new RuntimeException(" Unexpected behavior.");
    }
  }

  @Override
  public INmeDqfValidateService createValidateService(INmeMasterEntity masterEntity) {
    return new NmeDqfValidateService(model, masterEntity);
  }

  /**
   * Returns the first origin id whose system is the same object as the given one, compared with ==
   * rather than equals, or null when none matches; both callers turn null into an
   * IllegalArgumentException.
   */
  static INmeOriginId findOrigin(INmeInstanceEntity type, INmeSourceSystem system) {
    for (INmeOriginId or : type.getOriginIds()) {
      if (or.getSystem() == system) return or;
    }
    return null;
  }
}
