/*
 * Configuration bean for a persistent master entity. createType builds a new
 * NmePersistentMasterEntity from this bean together with the instance layer, view and context. The
 * properties are plain getters and setters with defaults. Nested beans describe consolidation
 * (source instance entity, grouping column, merging operation, override settings) and authoring
 * (master matching and life cycle).
 */
package com.garnolor.nme.engine.model;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.op.INmeMergingOperation;
import com.garnolor.nme.core.model.op.INmeValidateMasterOperation;
import com.garnolor.nme.internal.engine.model.AbstractMasterEntity;
import com.garnolor.nme.internal.engine.model.NmeMasterView;
import com.garnolor.nme.internal.engine.model.NmePersistentMasterEntity;
import com.garnolor.nme.internal.engine.model.beans.AbstractColumnBean;
import com.garnolor.nme.internal.engine.model.beans.AbstractMasterEntityBean;
import com.garnolor.nme.internal.engine.model.beans.OverridableBean;

public class PersistentMasterEntity extends AbstractMasterEntityBean {

  /**
   * Defaults to DATA_ENTITY until setUsage is called.
   */
  private EntityUsageType usage = EntityUsageType.DATA_ENTITY;

  private boolean dedicatedIds;

  /**
   * Starts as an empty array rather than null, so getColumns yields no columns until set.
   */
  private MasterColumnBean[] columns = new MasterColumnBean[0];

  /**
   * This, consolidation and authoring stay null until their setters are called.
   */
  private INmeValidateMasterOperation validatingOperation;

  private NmeConsolidationBean consolidation;

  private NmeAuthoringBean authoring;

  @Override
  public AbstractMasterEntity createType(INmeInstanceModel instanceLayer, NmeMasterView view, INmeConfigContext ctx) throws NmeException {
    // Each call builds a new entity object, passing this bean as its configuration.
    return new NmePersistentMasterEntity(this, instanceLayer, view, ctx);
  }

  public EntityUsageType getUsage() {
    return usage;
  }

  public boolean isDedicatedIds() {
    return dedicatedIds;
  }

  public MasterColumnBean[] getColumns() {
    return columns;
  }

  public INmeValidateMasterOperation getValidatingOperation() {
    return validatingOperation;
  }

  public NmeConsolidationBean getConsolidation() {
    return consolidation;
  }

  public NmeAuthoringBean getAuthoring() {
    return authoring;
  }

  public void setUsage(EntityUsageType usage) {
    this.usage = usage;
  }

  public void setDedicatedIds(boolean dedicatedIds) {
    this.dedicatedIds = dedicatedIds;
  }

  public void setColumns(MasterColumnBean[] columns) {
    this.columns = columns;
  }

  public void setValidatingOperation(INmeValidateMasterOperation validatingOperation) {
    this.validatingOperation = validatingOperation;
  }

  public void setConsolidation(NmeConsolidationBean consolidation) {
    this.consolidation = consolidation;
  }

  public void setAuthoring(NmeAuthoringBean authoring) {
    this.authoring = authoring;
  }

  /**
   * Column definition whose origin defaults to MASTER.
   */
  public static class MasterColumnBean extends AbstractColumnBean {

    private MasterColumnOrigin origin = MasterColumnOrigin.MASTER;

    public MasterColumnOrigin getOrigin() {
      return origin;
    }

    public void setOrigin(MasterColumnOrigin origin) {
      this.origin = origin;
    }
  }

  /**
   * Consolidation settings. overridable starts as a fresh OverridableBean, while instanceEntity,
   * mergingOperation and overrides stay null until set.
   */
  public static class NmeConsolidationBean {

    private String instanceEntity;

    //name of group ID property
    private String groupingColumn = "master_id";

    private INmeMergingOperation mergingOperation;

    private OverridableBean overridable = new OverridableBean();

    private NmeOverridesMasterEntityBean overrides;

    public String getInstanceEntity() {
      return instanceEntity;
    }

    public String getGroupingColumn() {
      return groupingColumn;
    }

    public INmeMergingOperation getMergingOperation() {
      return mergingOperation;
    }

    public OverridableBean getOverridable() {
      return overridable;
    }

    public NmeOverridesMasterEntityBean getOverrides() {
      return overrides;
    }

    public void setInstanceEntity(String instanceEntity) {
      this.instanceEntity = instanceEntity;
    }

    public void setGroupingColumn(String groupingColumn) {
      this.groupingColumn = groupingColumn;
    }

    public void setMergingOperation(INmeMergingOperation mergingOperation) {
      this.mergingOperation = mergingOperation;
    }

    /**
     * Replaces the default OverridableBean, including with null.
     */
    public void setOverridable(OverridableBean overridable) {
      this.overridable = overridable;
    }

    public void setOverrides(NmeOverridesMasterEntityBean overrides) {
      this.overrides = overrides;
    }

    /**
     * Override settings; enable defaults to true and lifeCycle stays null until set.
     */
    public static class NmeOverridesMasterEntityBean {

      private boolean enable = true;

      private INmeMasterLifeCycleConfig lifeCycle;

      public boolean isEnable() {
        return enable;
      }

      public INmeMasterLifeCycleConfig getLifeCycle() {
        return lifeCycle;
      }

      public void setEnable(boolean enable) {
        this.enable = enable;
      }

      public void setLifeCycle(INmeMasterLifeCycleConfig lifeCycle) {
        this.lifeCycle = lifeCycle;
      }
    }
  }

  /**
   * Authoring settings. Both properties stay null until set; masterMatching can hold either
   * matching configuration in this package.
   */
  public static class NmeAuthoringBean {

    private INmeMasterMatchingConfiguration masterMatching;

    private INmeMasterLifeCycleConfig lifeCycle;

    public INmeMasterMatchingConfiguration getMasterMatching() {
      return masterMatching;
    }

    public INmeMasterLifeCycleConfig getLifeCycle() {
      return lifeCycle;
    }

    public void setMasterMatching(INmeMasterMatchingConfiguration masterMatching) {
      this.masterMatching = masterMatching;
    }

    public void setLifeCycle(INmeMasterLifeCycleConfig lifeCycle) {
      this.lifeCycle = lifeCycle;
    }
  }
}
