/*
 * Models a master entity whose records live in persistence tables, built from a configuration bean
 * and linked to an instance-layer entity. The constructor builds the persistent column list and
 * decides the master type from which of the consolidation and authoring parts are configured. It
 * also starts the ordered list of consolidation actions. The base-class resolve hooks then add the
 * life cycle, master-matching and copy actions, and the override columns with the restart-aware
 * position resolver. initializePersistence registers the backing, override and key tables, picks
 * an id generator and builds the authoring view; it reads the override columns, so it relies on
 * resolveOverrideColumns having run. The accessor factories then use the backing table, the
 * position resolver and the id generator left by those steps.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.MasterColumnOrigin;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.model.acessor.column.NmeEngineColumnAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.lifecycle.INmeMasterLifeCycleConfig;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.op.INmeMergingOperation;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.dqc.mdu.MasterMatchingOperation;
import com.garnolor.nme.engine.model.INmeMasterMatchingConfiguration;
import com.garnolor.nme.engine.model.PersistentMasterEntity;
import com.garnolor.nme.internal.engine.model.batchop.CopyMasterColumnsAction;
import com.garnolor.nme.internal.engine.model.batchop.RelatedRecordsAction;
import com.garnolor.nme.internal.engine.model.trans.NmeOnlineTransaction;
import com.garnolor.nme.internal.engine.model.trans.NmePersistentMasterAccessor;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeBatchMasterAccessorBase;
import com.garnolor.nme.internal.engine.model.trans.batch.INmeExtRecordHolder;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeBatchIdGeneratorProvider;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeBatchPersistentMasterAccessor;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeBatchTransaction;
import com.garnolor.nme.internal.engine.model.trans.batch.NmePrivateBatchTransaction;
import com.garnolor.nme.internal.engine.model.trans.batch.NmeRestartAwarePositionResolver;
import com.garnolor.nme.util.expressions.NmeExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NmePersistentMasterEntity extends AbstractMasterEntity {

    /**
     * Suffix added to the backing table name to form the key table name, e.g. backing table
     * "party_main" gives key table "party_main_k".
     */
    private static final String KEY_TABLE_INFIX = "_k";
    /**
     * Width of the uni_key string column in the key table.
     */
    private static final int KEY_COLUMN_SIZE = 400;

    /**
     * Required: the constructor asserts it is set. Relationship checks in resolveOverrideColumns
     * and getIndexedColums compare entities' usage values.
     */
    private final EntityUsageType usage;
    /**
     * Registered in initializePersistence and null before that; createMasterAccessor and
     * createKeyTable both read it.
     */
    private INmePersistentTable backingTable;
    /**
     * Registered only when overridable.table() is true, otherwise stays null.
     */
    private INmePersistentTable overrideTable;

    /**
     * Registered only for MIXED entities, otherwise null; exposed through the authoring object
     * built in initializePersistence.
     */
    private INmePersistentTable keyTable;

    /**
     * Backing-table columns in registration order: id, engine columns, configured columns, then
     * duplicate_id when an authoring part exists.
     */
    private final List<INmePersistentColumn> persistentColumns = new ArrayList<>();

    /**
     * Shared ordered list: the merging action (added inside MasterConsolidation),
     * RelatedRecordsAction, the validation action, then matching and copy actions added by
     * resolveMasterMatching.
     */
    private final List<INmeConsolidationAction> consolidationActions = new ArrayList<>();

    /**
     * Null when the bean defines no validating operation.
     */
    private final INmeConsolidationAction validateAction;

    /**
     * Built in resolveOverrideColumns and handed to every batch accessor.
     */
    private NmeRestartAwarePositionResolver positionResolver;

    /**
     * Stays null unless master matching is configured and, for MIXED entities, at least one
     * matching column is mapped.
     */
    private INmeConsolidationAction matchingAction;

    /**
     * Maps column names to expressions that produce matching values from a master record; filled
     * only for MIXED entities.
     */
    private final Map<String, NmeExpression> matchingColumnsMapping = new HashMap<>();

    /**
     * Keyed by the unprefixed master column name, ignoring case.
     */
    private final CaseInsensitiveKeyMap<NmeOverrideColumn> overrideColumns = new CaseInsensitiveKeyMap<>();

    private final PersistentMasterEntity bean;

    private final MasterEntityType masterEntityType;
    private INmeMasterLifeCycleConfig.INmeMasterLifeCycle lifeCycle;
    /**
     * Null when the bean has no consolidation part.
     */
    private INmeMasterEntity.INmeMasterConsolidation consolidation;
    /**
     * Created in initializePersistence, so null until then.
     */
    private INmeMasterEntity.INmeMasterAuthoring authoring;
    private NmeBatchIdGeneratorProvider.INmeBatchIdGenerator idGenerator;

    private final INmeOverridableEntity.INmeOverridable overridable;

    /**
     * MasterConsolidation is built here, before anything else adds to consolidationActions, so its
     * merging action becomes the first action in the list.
     */
    public NmePersistentMasterEntity(PersistentMasterEntity bean, INmeInstanceModel instLayer, NmeMasterView view, INmeConfigContext ctx) throws NmeException {
        super(bean, view, ctx);
        this.bean = bean;
        usage = bean.getUsage();
        NmeConfigUtil.assertNotNull(usage, "Entity usage not defined.", ctx);

        PersistentMasterEntity.NmeConsolidationBean consolidationBean = bean.getConsolidation();
        if (consolidationBean != null) {
            // Without a consolidation part the entity uses default override flags.
            overridable = new NmeOverridable(consolidationBean.getOverridable());
        } else {
            overridable = new NmeOverridable();
        }

        // The synthetic id column is added first; initializePersistence uses it as the backing
        // table's primary key and getPersistentOverrideColumns reuses it as the override table's
        // id.
        NmeMasterColumn idCol = new NmeMasterColumn("id", EntityColumnType.LONG_INT, -1, false);
        addColumn(idCol);
        persistentColumns.add(idCol);
        persistentColumns.addAll(engineColumnsSet);

        for (PersistentMasterEntity.MasterColumnBean col : bean.getColumns()) {

            NmeConfigUtil.assertNotNull(col.getName(), "column name is missing on a master type " + getName(), ctx);

            // A configured column is user-overridable only when both the entity's data flag and
            // the column's own flag are true.
            NmeMasterColumn mcl = new NmeMasterColumn(col, ctx, /* col user overridable */ overridable.data() && col.isOverridable());
            addColumn(mcl);
            persistentColumns.add(mcl);
        }

        PersistentMasterEntity.NmeAuthoringBean authoringBean = bean.getAuthoring();
        // resolveMasterType throws when neither part is configured, so every entity that gets past
        // this line has at least one of them.
        masterEntityType = resolveMasterType(ctx, consolidationBean, authoringBean);

        if (consolidationBean != null) {
            consolidation = new MasterConsolidation(this, consolidationBean, ctx, instLayer, consolidationActions);
        }
        if (authoringBean != null) {
            // Authored entities carry a duplicate_id column of MATCH origin; the key table built
            // for MIXED entities has a column of the same name.
            NmeMasterColumn mcl = new NmeMasterColumn("duplicate_id", EntityColumnType.LONG_INT, -1, MasterColumnOrigin.MATCH, false);
            addColumn(mcl);
            persistentColumns.add(mcl);
        }

        consolidationActions.add(new RelatedRecordsAction(this));

        // The validation action, when configured, follows RelatedRecordsAction in the action
        // order.
        if (bean.getValidatingOperation() != null) {
            validateAction = bean.getValidatingOperation().createAction(this, ctx);
            consolidationActions.add(validateAction);
        } else {
            validateAction = null;
        }
    }

    /**
     * Consolidation only gives CONSOLIDATED, authoring only gives AUTHORED, both give MIXED, and
     * neither throws a configuration exception.
     */
    private MasterEntityType resolveMasterType(INmeConfigContext ctx, PersistentMasterEntity.NmeConsolidationBean consolidation, PersistentMasterEntity.NmeAuthoringBean authoring) throws NmeConfigException {
        if (consolidation == null && authoring == null) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(),
                    "PersistentMasterEntity must have consolidation or authored part.");
        }
        if (consolidation != null && authoring != null) {
            return MasterEntityType.MIXED;
        }
        return consolidation == null ? MasterEntityType.AUTHORED : MasterEntityType.CONSOLIDATED;
    }

    @Override
    protected void resolveLifeCycle(INmeConfigContext ctx) throws NmeConfigException {
        lifeCycle = createLifeCycle(ctx);
    }

    /**
     * Collects at most two life cycles, authoring first, then the consolidation overrides. None
     * gives NOTHING, one is returned as is, and two are wrapped in a lambda that updates each one
     * in that order with the same current and update values.
     */
    private INmeMasterLifeCycleConfig.INmeMasterLifeCycle createLifeCycle(INmeConfigContext ctx) throws NmeConfigException {
        List<INmeMasterLifeCycleConfig.INmeMasterLifeCycle> lifeCycles = new ArrayList<>();
        if (bean.getAuthoring() != null && bean.getAuthoring().getLifeCycle() != null) {
            lifeCycles.add(bean.getAuthoring().getLifeCycle().create(this, ctx));
        }

        PersistentMasterEntity.NmeConsolidationBean consolidationBean = bean.getConsolidation();
        if (masterEntityType.hasConsolidation()
                && consolidationBean.getOverrides() != null && consolidationBean.getOverrides().getLifeCycle() != null) {
            lifeCycles.add(consolidationBean.getOverrides().getLifeCycle().create(this, ctx));
        }

        if (lifeCycles.isEmpty()) {
            return INmeMasterLifeCycleConfig.INmeMasterLifeCycle.NOTHING;
        }
        if (lifeCycles.size() == 1) {
            return lifeCycles.get(0);
        }
        return (current, update) -> {
            for (INmeMasterLifeCycleConfig.INmeMasterLifeCycle cycle : lifeCycles) {
                cycle.update(current, update);
            }
        };
    }

    /**
     * Checks the master type before dereferencing getAuthoring(), and is true only when an
     * authoring part defines master matching.
     */
    private boolean hasMasterMatching() {
        if (!masterEntityType.hasAuthoring()) {
            return false;
        }
        return bean.getAuthoring().getMasterMatching() != null;
    }

    @Override
    protected void resolveMasterMatching(INmeConfigContext ctx) throws NmeException {
        if (hasMasterMatching()) {
            INmeMasterMatchingConfiguration.INmeMasterMatchingConfigurationOutput configuration = bean.getAuthoring().getMasterMatching().create(ctx);

            if (masterEntityType == MasterEntityType.MIXED) {
                createMasterMatchingWithConsolidation(configuration, ctx);
            } else {
                createMasterMatchingWithoutConsolidation(ctx);
            }
        }
        createCopyActions(ctx);
    }

    /**
     * Authored-only entities have no instance layer, so matching uses MasterMatchingOperation
     * bound to this entity.
     */
    private void createMasterMatchingWithoutConsolidation(INmeConfigContext ctx) {
        matchingAction = new MasterMatchingOperation(this, ctx);
        consolidationActions.add(matchingAction);
    }

    /**
     * Used for MIXED entities, where consolidation is set. Each configured column's expression is
     * compiled with the type of the matching instance column. eng_source_system is typed by the
     * instance engine-system column instead and is stored under two keys.
     */
    private void createMasterMatchingWithConsolidation(INmeMasterMatchingConfiguration.INmeMasterMatchingConfigurationOutput configuration,
                                                       INmeConfigContext ctx) throws NmeException {
        for (INmeMasterMatchingConfiguration.MatchingColumnBean columnBean : configuration.getMatchingColumns()) {

            NmeConfigUtil.assertNotNull(columnBean.getName(), "column name is missing on a master type " + getName(), ctx);

            if ("eng_source_system".equals(columnBean.getName())) {
                NmeConfigUtil.assertNotEmpty(columnBean.getExpression(), "expression is missing on a master type " + getName(), ctx);

                NmeExpression expression = new NmeExpression(columnBean.getExpression(), this, INmeInstanceEntity.COL_ENG_SYSTEM.getType(), ctx);
                matchingColumnsMapping.put(columnBean.getName(), expression);
                matchingColumnsMapping.put("eng_system", expression); // FIXME does this make any sense?
            } else {
                // The named column must exist on the consolidated instance entity; the assert
                // below rejects the configuration otherwise.
                INmeInstanceColumn column = consolidation.getCorrespondingInstanceEntity().getColumnByName(columnBean.getName());

                NmeConfigUtil.assertNotNull(column, "Column " + columnBean.getName() + " does not exist on instance layer", ctx);

                NmeConfigUtil.assertNotEmpty(columnBean.getExpression(), "expression is missing on a master type " + getName(), ctx);

                NmeExpression expression = new NmeExpression(columnBean.getExpression(), this, column.getType(), ctx);
                matchingColumnsMapping.put(columnBean.getName(), expression);
            }
        }

        // With no matching columns no matching action is created, and matchingAction stays null.
        if (matchingColumnsMapping.isEmpty()) {
            return;
        }

        // configure master matching
        matchingAction = consolidation.getCorrespondingInstanceEntity().getMatchingOperation().createAction(this, ctx);
        consolidationActions.add(matchingAction);
    }

    /**
     * Groups copy-origin columns by origin and relationship name, one CopyMasterColumnsAction per
     * group. E.g. two columns of one copy origin via relationship "addr" and one via "phone" give
     * keys "<origin> addr" and "<origin> phone", so two actions, the first with two columns.
     * Columns of any other origin must not define a value source.
     */
    private void createCopyActions(INmeConfigContext ctx) throws NmeConfigException {

        MultiHashMap<String, PersistentMasterEntity.MasterColumnBean> copyColsByAction = new MultiHashMap<>();
        for (PersistentMasterEntity.MasterColumnBean col : bean.getColumns()) {
            MasterColumnOrigin origin = col.getOrigin();
            if (MasterColumnOrigin.isCopyOrigin(origin)) {
                NmeConfigUtil.assertNotNull(col.getValueSource(), "value source not defined for column " + col.getName(), ctx);
                // group by origin and relationship
                String act = origin + " " + col.getValueSource().getRelationshipName();
                copyColsByAction.put(act, col);
            } else if (col.getValueSource() != null) {
                throw new NmeConfigException(ctx, "Value source cannot be defined for column " + col.getName() + " of origin " + col.getOrigin());
            }
        }
        for (String act : copyColsByAction.keySet()) {
            List<PersistentMasterEntity.MasterColumnBean> copyCols = copyColsByAction.get(act);
            consolidationActions.add(new CopyMasterColumnsAction(copyCols, this, ctx));
        }
    }

    @Override
    protected void resolveOverrideColumns() {

        List<String> positionResolverColumns = new ArrayList<>();

        for (INmeMasterColumn column : getColumns()) {
            if (column.isOverridable() && overridable.data()) {

                if (column.getOrigin() == MasterColumnOrigin.MASTER &&
                        getRelationships().stream().noneMatch(rel -> rel.getChildKeyColumn().equals(column.getName()) && rel.getParent().getEntityUsage() == EntityUsageType.DATA_ENTITY)) {
                    addOverrideColumn(column.getName(), column.getType(), column.getSize(), true);
                }

            }
            if (column.getOrigin() != null) {
                positionResolverColumns.add(column.getName());
            }
        }

        if (overridable.matching()) {
            // The eng_active override is added when matching may be overridden; its false flag
            // means isColumnDirectlyOverrideable never reports it.
            addOverrideColumn("eng_active", EntityColumnType.BOOLEAN, 0, false);
        }
        // The resolver receives the origin columns, an empty list and the override columns
        // gathered above.
        positionResolver = new NmeRestartAwarePositionResolver(positionResolverColumns, Collections.emptyList(), overrideColumns.values());
    }

    /**
     * E.g. column "name" is stored in the override table as "o_name" for the original value and
     * "a_name" for its override marker.
     */
    private void addOverrideColumn(String colName, EntityColumnType colType, int colSize, boolean directlyOverrideable) {
        String origColName = "o_" + colName;
        String overColName = "a_" + colName;
        overrideColumns.put(colName, new NmeOverrideColumn(colName, colType, colSize, origColName, overColName, directlyOverrideable));
    }

    @Override
    public void initializePersistence(INmePersistenceLayer persistence) throws NmeException {
        // Table names combine entity and view, e.g. entity "party" in view "main" gives
        // "party_main", and "party_main_o" for the override table.
        backingTable = persistence.registerTable(getName() + "_" + getView().getName(), persistentColumns, "id", getIndexedColums());
        String overrideTableName = backingTable.getName() + "_o";
        if (overridable.table()) {
            List<INmePersistentColumn> persistenceOverrideColumns = getPersistentOverrideColumns(overrideColumns.values());
            overrideTable = persistence.registerTable(overrideTableName, persistenceOverrideColumns, "id", Collections.emptySet());
        }

        if (masterEntityType == MasterEntityType.MIXED) {
            keyTable = createKeyTable(persistence);
        }

        // Dedicated ids need an authoring part or a consolidation with matching. A consolidated
        // entity is also rejected when another consolidated master entity of the same instance
        // entity groups by the same column. Such entities get a sequence named like
        // "mid_party_main"; all others use the shared generator.
        if (bean.isDedicatedIds()) {
            if (bean.getAuthoring() == null && (getConsolidation() == null || getConsolidation().getMatching() == null)) {
                throw new NmeException(this + " cannot have dedicatedIds, not authored nor has consolidation with instance");
            }
            if (getConsolidation() != null) {

                long count = getConsolidation().getCorrespondingInstanceEntity().getMasterEntities().stream()
                        .filter(masterEntity -> masterEntity.getConsolidation() != null)
                        .filter(masterEntity -> masterEntity != this)
                        .filter(masterEntity -> masterEntity.getConsolidation().getGroupingColumn().equals(getConsolidation().getGroupingColumn()))
                        .count();
                if (count > 0) {
                    throw new NmeException(this + " cannot have dedicatedIds, it shares matching with other master entity");
                }
            }
            INmeIdSequence idSequence = persistence.createIdSequence("mid_" + getName() + "_" + getView().getName());
            idGenerator = NmeBatchIdGeneratorProvider.createBatchIdGenerator(idSequence);
        } else {
            idGenerator = NmeBatchIdGeneratorProvider.SHARED_ID_GENERATOR;
        }

        // Built for every entity, including non-authored ones. Its getters read the fields when
        // called, so they return whatever matchingAction and keyTable hold at that time.
        authoring = new INmeMasterEntity.INmeMasterAuthoring() {

            public INmeConsolidationAction getMatchingAction() {
                return matchingAction;
            }

            public INmePersistentTable getKeyTable() {
                return keyTable;
            }

            // Unmapped columns give null; mapped ones get a new expression instance on each call,
            // evaluated against the given record.
            public Object getMatchingColumn(String matchingColumn, Object record) {
                if (matchingColumnsMapping.get(matchingColumn) == null) {
                    return null;
                }
                return matchingColumnsMapping.get(matchingColumn).createInstance().evaluate(record);
            }
        };
    }


    /**
     * The key table has no primary key (null) and indexes both of its columns, e.g. "party_main_k"
     * with uni_key and duplicate_id.
     */
    private INmePersistentTable createKeyTable(INmePersistenceLayer persistence) throws NmeException {
        List<INmePersistentColumn> cols = new ArrayList<>();
        Set<String> indexedCols = new HashSet<>();
        cols.add(new NmePersistentColumnImpl("uni_key", EntityColumnType.STRING, KEY_COLUMN_SIZE));
        cols.add(new NmePersistentColumnImpl("duplicate_id", EntityColumnType.LONG_INT));
        indexedCols.add("uni_key");
        indexedCols.add("duplicate_id");
        return persistence.registerTable(backingTable.getName() + KEY_TABLE_INFIX, cols, null, indexedCols);
    }

    /**
     * The override table starts with the master id column. Each override column adds a pair: the
     * original value, with the master column's type and size, and the override marker, of
     * OVERRIDE_OVER_COLUMN_TYPE with size 0.
     */
    private List<INmePersistentColumn> getPersistentOverrideColumns(Collection<NmeOverrideColumn> overrideCols) {
        List<INmePersistentColumn> cols = new ArrayList<>();
        // The id column is an NmeMasterColumn held in persistentColumns, so the cast to
        // INmePersistentColumn holds.
        INmePersistentColumn overrideIdColumn = (INmePersistentColumn) getColumnByName("id");
        cols.add(overrideIdColumn);
        for (NmeOverrideColumn override : overrideCols) {
            cols.add(new NmePersistentColumnImpl(override.origName, override.type, override.size));
            cols.add(new NmePersistentColumnImpl(override.overName, OVERRIDE_OVER_COLUMN_TYPE, 0));
        }
        return cols;
    }

    /**
     * Indexes this entity's key columns on both sides of its relationships, skipping any
     * dictionary-parent to data-entity-child relationship. id is removed because it is the primary
     * key. E.g. a child key "party_id" and a parent key "id" give {"party_id"}.
     */
    protected Set<String> getIndexedColums() {
        Set<String> ret = new HashSet<>();

        for (INmeMasterRelationship rel : getRelationships()) {

            if (rel.getParent().getEntityUsage() == EntityUsageType.DICTIONARY && rel.getChild().getEntityUsage() == EntityUsageType.DATA_ENTITY) {
                continue;
            }
            if (rel.getChild() == this) {
                ret.add(rel.getChildKeyColumn());
            }
            if (rel.getParent() == this) {
                ret.add(rel.getParentKeyColumn());
            }
        }

        ret.remove("id");

        return ret;
    }

    @Override
    public INmeMasterAccessor createMasterAccessor(NmeOnlineTransaction trans) throws NmeException {
        // Wraps the transaction's accessor for the backing table, so initializePersistence must
        // have run.
        return new NmePersistentMasterAccessor(trans.getPersistenceTransaction().getTableAccessor(backingTable), this, trans);
    }

    @Override
    public Collection<INmeConsolidationAction> getConsolidationActions() {
        // Read-only view over the live list, so it also shows actions added by later resolve
        // steps.
        return Collections.unmodifiableCollection(consolidationActions);
    }

    @Override
    public INmeConsolidationAction getValidateAction() {
        return validateAction;
    }

    @Override
    public INmePersistentTable getBackingTable() {
        return backingTable;
    }

    @Override
    public INmePersistentTable getOverrideTable() {
        return overrideTable;
    }

    @Override
    public INmeBatchMasterAccessorBase createBatchMasterAccessor(NmeBatchTransaction trans, INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator) throws NmeException {
        // Shares this entity's position resolver and id generator with every batch accessor it
        // creates.
        return new NmeBatchPersistentMasterAccessor(trans, this, positionResolver, idGenerator, recordCoordinator);
    }

    @Override
    public INmeBatchMasterAccessorBase createPrivateBatchMasterAccessor(NmePrivateBatchTransaction trans, INmeExtRecordHolder<INmeBatchMasterRecord> recordHolder, INmeParallelStrategy.INmeTransactionCoordinator.INmeRecordCoordinator recordCoordinator) throws
            NmeException {
        // Same as the batch accessor above, but also passes the private transaction's external
        // record holder.
        return new NmeBatchPersistentMasterAccessor(trans, this, positionResolver, idGenerator, recordHolder, recordCoordinator);
    }

    @Override
    public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
        // Returns a new accessor on each call, holding only the engine column name.
        return new NmeEngineColumnAccessor(engineColumnName);
    }

    @Override
    public EntityUsageType getEntityUsage() {
        return usage;
    }

    @Override
    public Collection<NmeOverrideColumn> getOverrideColumns() {
        return overrideColumns.values();
    }

    @Override
    public NmeOverrideColumn getOverrideColumnByName(String name) {
        return overrideColumns.get(name);
    }

    @Override
    public boolean isColumnDirectlyOverrideable(String name) {
        // True only when data overriding is enabled and the column has an override entry marked
        // directly overridable.
        return overridable.data() && overrideColumns.get(name) != null && overrideColumns.get(name).isDirectlyOverrideable();
    }

    @Override
    public MasterEntityType getMasterType() {
        return masterEntityType;
    }

    @Override
    public INmeMasterLifeCycleConfig.INmeMasterLifeCycle getLifeCycle() {
        return lifeCycle;
    }

    @Override
    public INmeMasterEntity.INmeMasterConsolidation getConsolidation() {
        return consolidation;
    }

    @Override
    public INmeMasterEntity.INmeMasterAuthoring getAuthoring() {
        return authoring;
    }

    @Override
    public INmeOverridableEntity.INmeOverridable getOverridable() {
        return overridable;
    }

    /**
     * Resolves the consolidation part against the instance layer. The instance entity name
     * defaults to the master entity's name, and the grouping column must exist there, be LONG_INT
     * or LONG and have MATCH origin. Any failed check stops with a configuration error before the
     * merging action is created and appended to the shared action list.
     */
    private static class MasterConsolidation implements INmeMasterEntity.INmeMasterConsolidation {

        private final INmeMergingOperation.INmeMergingAction mergingAction;

        private final INmeInstanceEntity instanceEntity;
        private final String groupingColumn;
        private final INmeMatchingOperation.INmeMatchingColumns matching;

        public MasterConsolidation(NmePersistentMasterEntity entity, PersistentMasterEntity.NmeConsolidationBean consolidation, INmeConfigContext ctx,
                                   INmeInstanceModel instLayer, List<INmeConsolidationAction> consolidationActions) throws NmeException {
            String instanceEntityName = StringUtil.nvl(consolidation.getInstanceEntity(), entity.getName());
            instanceEntity = instLayer.getEntity(instanceEntityName);
            NmeConfigUtil.assertNotNull(instanceEntity, "entity '" + instanceEntityName + "' does not exist on the instance layer", ctx);

            String groupingColumnBean = consolidation.getGroupingColumn();
            NmeConfigUtil.assertNotNull(groupingColumnBean, "PersistentMasterEntity must have groupingColumn defined.", ctx);

            INmeInstanceColumn gc = instanceEntity.getColumnByName(groupingColumnBean);
            NmeConfigUtil.assertNotNull(gc, "grouping column '" + groupingColumnBean + "' does not exist in instance '" + instanceEntity.getName() + "'", ctx);

            EntityColumnType gct = gc.getType();
            NmeConfigUtil.assertTrue(gct == EntityColumnType.LONG_INT || gct == EntityColumnType.LONG,
                    "grouping column'" + groupingColumnBean + "' is not long integer", ctx);

            NmeConfigUtil.assertTrue(gc.getOrigin() == InstanceColumnOrigin.MATCH,
                    "grouping column'" + groupingColumnBean + "' must have MATCH origin", ctx);

            groupingColumn = gc.getName();
            NmeConfigUtil.assertNotNull(consolidation.getMergingOperation(), "Merging operation missing on persistent master entity", ctx);
            mergingAction = consolidation.getMergingOperation().createAction(entity, this, ctx);
            consolidationActions.add(mergingAction);

            // The grouping column's matching. initializePersistence requires it when dedicated ids
            // are used without an authoring part.
            matching = instanceEntity.getMatching(groupingColumnBean);
        }

        public INmeMergingOperation.INmeMergingAction getMergingAction() {
            return mergingAction;
        }

        @Override
        public String getGroupingColumn() {
            return groupingColumn;
        }

        @Override
        public INmeInstanceEntity getCorrespondingInstanceEntity() {
            return instanceEntity;
        }

        @Override
        public INmeMatchingOperation.INmeMatchingColumns getMatching() {
            return matching;
        }

    }

}
