/*
 * Represents a master entity with no storage of its own, which exposes an existing instance-layer
 * entity as a master. The constructor finds that instance entity, copies its columns as master
 * columns, and prepares a consolidation object whose only working method returns the instance
 * entity. Online access, engine column accessors, entity usage and overridability are delegated to
 * the instance entity, while the configuration resolution hooks and persistence setup do nothing.
 * Features a virtual master lacks either return empty or null values or throw, so callers should
 * check getMasterType() first.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.op.INmeMergingOperation;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.model.VirtualInstanceEntity;
import com.garnolor.nme.internal.engine.model.trans.NmeOnlineTransaction;
import com.garnolor.nme.internal.engine.model.trans.NmeVirtualInstanceMasterAccessor;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchMasterAccessorBase;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeExtRecordHolder;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeBatchTransaction;
import com.garnolor.nme.internal.engine.model.trans.batch.NmePrivateBatchTransaction;

import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of {@link com.garnolor.nme.core.model.INmeMasterEntity} for {@link com.garnolor.nme.core.model.MasterEntityType#VIRTUAL}
 */
public class NmeVirtualInstanceMasterEntity extends AbstractMasterEntity {
    /**
     * Fixed at construction, and every delegating method below reads through it.
     */
    private final INmeInstanceEntity instanceEntity;
    private INmeMasterEntity.INmeMasterConsolidation consolidation;

    public NmeVirtualInstanceMasterEntity(VirtualInstanceEntity bean, INmeInstanceModel instLayer,
                                          NmeMasterView view, INmeConfigContext ctx) throws NmeConfigException {
        super(bean, view, ctx);

        // When bean.getInstanceEntity() is null, the master's own name is used, so a virtual
        // master named like its instance entity needs no explicit mapping.
        String instanceEntityName = StringUtil.nvl(bean.getInstanceEntity(), name);

        instanceEntity = instLayer.getEntity(instanceEntityName);
        // The column loop below dereferences instanceEntity, so the lookup is checked first and
        // reported through ctx with the name that was tried.
        NmeConfigUtil.assertNotNull(
                instanceEntity,
                "entity '" + instanceEntityName + "' does not exist on the instance layer",
                ctx
        );

        // Each instance column becomes a master column with the same name, type, size and
        // overridable flag.
        for (INmeInstanceColumn col : instanceEntity.getColumns()) {
            addColumn(
                    new NmeMasterColumn(
                            col.getName(),
                            col.getType(),
                            col.getSize(),
                            col.isOverridable()
                    )
            );
        }

        // Only getCorrespondingInstanceEntity answers. Matching columns, merging action and
        // grouping column all throw UnsupportedOperationException with the shared message.
        this.consolidation = new INmeMasterEntity.INmeMasterConsolidation() {

            public static final String EXCEPTION = "Virtual master type does not support consolidation";

            @Override
            public INmeInstanceEntity getCorrespondingInstanceEntity() {
                return instanceEntity;
            }

            @Override
            public INmeMatchingOperation.INmeMatchingColumns getMatching() {
                throw new UnsupportedOperationException(EXCEPTION);
            }

            public INmeMergingOperation.INmeMergingAction getMergingAction() {
                throw new UnsupportedOperationException(EXCEPTION);
            }

            @Override
            public String getGroupingColumn() {
                throw new UnsupportedOperationException(EXCEPTION);
            }
        };
    }

    /**
     * The three resolution hooks are empty because a virtual master has no override columns,
     * matching or life cycle to resolve.
     */
    @Override
    protected void resolveOverrideColumns() {}

    @Override
    protected void resolveMasterMatching(INmeConfigContext ctx) {}

    @Override
    protected void resolveLifeCycle(INmeConfigContext ctx) throws NmeConfigException {}

    /**
     * No tables are prepared here, and getBackingTable and getOverrideTable throw instead of
     * returning one.
     */
    @Override
    public void initializePersistence(
            INmePersistenceLayer persistence
    ) {}

    /**
     * Wraps the transaction's accessor for the mapped instance entity, so online reads are served
     * by the instance layer.
     */
    @Override
    public INmeMasterAccessor createMasterAccessor(NmeOnlineTransaction trans) throws NmeException {
        return new NmeVirtualInstanceMasterAccessor(
                trans.getInstanceAccessor(instanceEntity),
                this,
                trans
        );
    }

    @Override
    public Collection<INmeConsolidationAction> getConsolidationActions() {
        return Collections.emptyList();
    }

    /**
     * Returns null here and from both batch accessor factories below, since no validate action or
     * batch accessor is produced for a virtual master.
     */
    @Override
    public INmeConsolidationAction getValidateAction() {
        return null;
    }

    @Override
    public INmeBatchMasterAccessorBase createBatchMasterAccessor(
            NmeBatchTransaction trans,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator
    ) {
        return null;
    }

    @Override
    public INmeBatchMasterAccessorBase createPrivateBatchMasterAccessor(
            NmePrivateBatchTransaction trans,
            INmeExtRecordHolder<INmeBatchMasterRecord> recordHolder,
            INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator
    ) {
        return null;
    }

    /**
     * Throws rather than returning null, so code that reaches for storage on a virtual master
     * fails at once.
     */
    @Override
    public INmePersistentTable getBackingTable() {
        throw new IllegalStateException("virtual master type does not define backing table");
    }

    @Override
    public INmePersistentTable getOverrideTable() {
        throw new IllegalStateException("virtual master type does not define override table");
    }

    /**
     * Resolved on the instance entity, the same one that createMasterAccessor reads through.
     */
    @Override
    public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
        return instanceEntity.getEngineColumnAccessor(engineColumnName);
    }

    @Override
    public EntityUsageType getEntityUsage() {
        return instanceEntity.getEntityUsage();
    }

    /**
     * Override lookups report nothing: an empty list, null for any name, and false for any column.
     */
    @Override
    public Collection<NmeOverrideColumn> getOverrideColumns() {
        return Collections.emptyList();
    }

    @Override
    public NmeOverrideColumn getOverrideColumnByName(String overrideColumnName) {
        return null;
    }

    @Override
    public boolean isColumnDirectlyOverrideable(String name) {
        return false;
    }

    /**
     * NmeRelatedRecordResolver checks this value and collects no relationships for a virtual
     * master.
     */
    @Override
    public MasterEntityType getMasterType() {
        return MasterEntityType.VIRTUAL;
    }

    /**
     * Life cycle and authoring both throw UnsupportedOperationException rather than returning
     * null.
     */
    @Override
    public INmeMasterLifeCycleConfig.INmeMasterLifeCycle getLifeCycle() {
        throw new UnsupportedOperationException("virtual master type does not lifeCycle");
    }

    @Override
    public INmeMasterEntity.INmeMasterConsolidation getConsolidation() {
        return consolidation;
    }

    @Override
    public INmeMasterEntity.INmeMasterAuthoring getAuthoring() {
        throw new UnsupportedOperationException("Virtual master type does not support authoring");
    }

    /**
     * Overridability comes from the instance entity, even though no override columns are exposed
     * here.
     */
    @Override
    public INmeOverridableEntity.INmeOverridable getOverridable() {
        return instanceEntity.getOverridable();
    }
}
