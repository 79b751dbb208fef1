/*
 * Builds the runtime model of one instance entity from its configuration bean: columns, override
 * columns, relationships, consolidation actions, history collectors, origin ids and persistent
 * tables. The constructor registers the fixed id and source_id columns, five columns for each
 * matching, then the configured columns, and creates the cleanse and aggregating actions. The
 * later setup steps depend on each other: resolveRelationships and addMasterEntity fill the
 * relationship and master lists, resolveOverrideColumns reads the relationships, and
 * initializePersistence needs the override columns, relationships and masters to register tables
 * and indexes. resolveComputedContent adds the matching, history and copy actions once the whole
 * model exists, and the getters expose the resulting state to the engine.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceModel;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeInstanceRelationshipType;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.model.NmeColumn;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.model.acessor.column.NmeEngineColumnAccessor;
import com.garnolor.nme.core.model.op.INmeAggregatingOperation;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.params.NmeRuntimeParameters;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.batchop.CopyInstanceColumnsAction;
import com.garnolor.nme.internal.engine.model.beans.InstanceEntityBean;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NmeInstanceEntity implements INmeInstanceEntity {
    /**
     * Shared empty array that getMatchings returns when no matching operation is configured, so
     * callers can loop over the result without a null check.
     */
    private static final INmeMatchingOperation.INmeMatchingColumns[] NO_MATCHINGS = new INmeMatchingOperation.INmeMatchingColumns[0];

    /**
     * Goes between the entity name and the matching name in key table names; entity party with
     * matching m1 gives party_k_m1.
     */
    private static final String KEY_TABLE_INFIX = "_k_";

    /** default size of master key */
    private static final int KEY_COLUMN_SIZE = 400;

    /**
     * Width of the string column that holds the match rule name; package-private so other classes
     * in this package can use the same width.
     */
    static final int RULE_NAME_COLUMN_SIZE = 100;

    private final String name;
    private final NmeEntityId entityId;
    private final EntityUsageType usage;
    /**
     * All instance columns by name; addColumn rejects a second column under the same name, and
     * these values become the backing table columns.
     */
    private final CaseInsensitiveKeyMap<NmeInstanceColumn> columns = new CaseInsensitiveKeyMap<>();
    /**
     * Override column descriptors keyed by the plain column name, filled by resolveOverrideColumns
     * and turned into the override table by initializePersistence.
     */
    private final CaseInsensitiveKeyMap<NmeOverrideColumn> overrideColumns = new CaseInsensitiveKeyMap<>();
    /**
     * registerOriginId stores each origin id in both this map and originsById, so lookups by name
     * and by numeric code return the same object.
     */
    private final CaseInsensitiveKeyMap<INmeOriginId> originsByName = new CaseInsensitiveKeyMap<>();
    private final Map<Long, INmeOriginId> originsById = new HashMap<Long, INmeOriginId>();
    private INmePersistentTable backingTable;
    private INmePersistentTable overrideTable;
    /**
     * Insertion order follows the matchings, which getKeyTableIndex relies on to turn a matching
     * name into a position.
     */
    private final LinkedHashMap<String, INmePersistentTable> backingKeyTables = new LinkedHashMap<String, INmePersistentTable>();
    /**
     * Filled in order by resolveComputedContent: cleanse, matching and aggregating actions, then
     * the copy actions.
     */
    private final List<INmeConsolidationAction> consolidationActions = new ArrayList<INmeConsolidationAction>();
    private final INmeConsolidationAction cleanseAction;
    /**
     * Not final because the matching action is only created in resolveComputedContent; it is null
     * before that call and whenever no matching operation is configured.
     */
    private INmeConsolidationAction matchingAction;
    private final INmeAggregatingOperation.INmeAggregationAction aggregatingAction;
    /**
     * Only masters whose consolidation has a grouping column land here; their grouping columns
     * become indexes and they are searched by getMasterEntity.
     */
    private final List<INmeMasterEntity> masterEntities = new ArrayList<INmeMasterEntity>();
    /**
     * Virtual masters, whose relationship key columns getIndexedColums adds to the backing table
     * indexes.
     */
    private final List<INmeMasterEntity> masterVirtualEntities = new ArrayList<INmeMasterEntity>();
    private final InstanceEntityBean bean;
    private final CaseInsensitiveKeyMap<INmeInstanceRelationship> relationships = new CaseInsensitiveKeyMap<>();
    /**
     * True whenever the bean defines a matching operation, even if it holds no matchings.
     */
    private final boolean hasMaster;
    private final Map<String, NmeMatchProposalEntity> matchProposalEntities = new HashMap<String, NmeMatchProposalEntity>();
    private final List<HistoryCollectorInfo> historyCollectors = new ArrayList<HistoryCollectorInfo>();
    private final List<INmeInstanceColumn> restartColumns = new ArrayList<INmeInstanceColumn>();
    private final INmeOverridableEntity.INmeOverridable overridable;

    /**
     * Settings of one history collector column, built only by resolveHistoricalColumns after
     * validation; maxLength already has the target column size applied when none was configured.
     */
    public static class HistoryCollectorInfo {
        private final String historyColumnName;
        private final String sourceColumnName;
        private final int maxLength;
        private final String separator;
        private final int maxCount;

        private HistoryCollectorInfo(String historyColumnName, String sourceColumnName, int maxLength, int maxCount, String separator) {
            this.historyColumnName = historyColumnName;
            this.sourceColumnName = sourceColumnName;
            this.maxLength = maxLength;
            this.separator = separator;
            this.maxCount = maxCount;
        }

        public String getHistoryColumnName() {
            return historyColumnName;
        }

        public String getSourceColumnName() {
            return sourceColumnName;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getSeparator() {
            return separator;
        }

        public int getMaxCount() {
            return maxCount;
        }
    }

    /**
     * Order matters: id and source_id are added first, so a configured column with either name
     * fails as a duplicate instead of replacing them.
     */
    public NmeInstanceEntity(InstanceEntityBean bean, INmeConfigContext ctx) throws NmeException {
        this.bean = bean;
        name = bean.getName();
        usage = bean.getUsage();
        NmeConfigUtil.assertNotNull(usage, MessageFormat.format("Entity usage not defined for {0}.", name), ctx);
        overridable = new NmeOverridable(bean.getOverridable());

        // all instance tables have an ID column and a source ID column
        addColumn(new NmeInstanceColumn("id", EntityColumnType.LONG_INT, InstanceColumnOrigin.INSTANCE_ID, false), ctx);
        // The source id column width comes from the runtime parameters rather than from the bean.
        addColumn(new NmeInstanceColumn("source_id", EntityColumnType.STRING, NmeRuntimeParameters.SOURCE_ID_LENGTH,
                InstanceColumnOrigin.SOURCE_ID, false), ctx);

        // Each matching adds master id, rule name, quality, related id and isolate flag columns,
        // all overridable only if matching overrides are enabled; two matchings add ten columns.
        if (bean.getMatchingOperation() != null) {
            hasMaster = true;
            // matching adds following columns:
            for (INmeMatchingOperation.INmeMatchingColumns mc : bean.getMatchingOperation().getMatchings()) {
                addColumn(new NmeInstanceColumn(mc.getMasterIdColumn(), EntityColumnType.LONG_INT, InstanceColumnOrigin.MATCH, overridable.matching()), ctx);
                addColumn(new NmeInstanceColumn(mc.getMatchRuleNameColumn(), EntityColumnType.STRING, RULE_NAME_COLUMN_SIZE, InstanceColumnOrigin.MATCH, overridable.matching()), ctx);
                addColumn(new NmeInstanceColumn(mc.getMatchQualityColumn(), EntityColumnType.FLOAT, InstanceColumnOrigin.MATCH, overridable.matching()), ctx);
                addColumn(new NmeInstanceColumn(mc.getMatchRelatedIdColumn(), EntityColumnType.LONG_INT, InstanceColumnOrigin.MATCH, overridable.matching()), ctx);
                addColumn(new NmeInstanceColumn(mc.getIsolateFlagColumn(), EntityColumnType.BOOLEAN, InstanceColumnOrigin.MATCH, overridable.matching()), ctx);
                // A proposal entity is created only for matchings with proposals enabled, keyed by
                // matching name so getMatchProposalEntity can find it.
                if (mc.isProposals()) {
                    matchProposalEntities.put(mc.getName(), new NmeMatchProposalEntity(this, mc));
                }
            }
        } else {
            hasMaster = false;
        }

        for (InstanceEntityBean.InstanceColumnBean colBean : bean.getColumns()) {
            // A configured column is overridable only when both the entity-level data flag and the
            // column's own flag are set.
            addColumn(new NmeInstanceColumn(colBean, ctx, overridable.data() && colBean.isOverridable()), ctx);
        }

        // Runs after every column exists, so an old-value column name clashing with id, source_id
        // or a match column is caught too.
        validateOldValueColumns(ctx);

        // Cleanse and aggregating actions are built here, while the matching action waits for
        // resolveComputedContent.
        if (bean.getCleansingOperation() != null) {
            cleanseAction = bean.getCleansingOperation().createAction(this, ctx);
        } else {
            cleanseAction = null;
        }

        if (bean.getAggregatingOperation() != null) {
            aggregatingAction = bean.getAggregatingOperation().createAction(this, ctx);
        } else {
            aggregatingAction = null;
        }

        entityId = NmeEntityId.create(name, "instance");
    }

    /**
     * Rejects a duplicate name with an NmeConfigException naming the column and the entity, which
     * aborts construction.
     */
    private void addColumn(NmeInstanceColumn column, INmeConfigContext ctx) throws NmeConfigException {
        Object old = columns.put(column.getName(), column);
        if (old != null) {
            throw new NmeConfigException(ctx, "Duplicate column " + column.getName() + " in " + name);
        }
    }

    @Override
    public List<INmeInstanceColumn> getSourceColumns() {
        // Builds a fresh list each call containing only SOURCE-origin columns that are not history
        // collectors, so id, source_id and match columns never appear.
        List<INmeInstanceColumn> colList = new ArrayList<INmeInstanceColumn>();
        for (NmeInstanceColumn c : columns.values()) {
            if (c.getOrigin() == InstanceColumnOrigin.SOURCE && !c.isHistoryCollector()) {
                colList.add(c);
            }
        }
        return colList;
    }

    @Override
    public void addMasterEntity(INmeMasterEntity masterEntity) {
        // The two checks are independent: a master without a grouping column is not kept in
        // masterEntities, and a virtual master with a grouping column lands in both lists.
        if (masterEntity.getConsolidation().getGroupingColumn() != null) {
            masterEntities.add(masterEntity);
        }
        if (masterEntity instanceof NmeVirtualInstanceMasterEntity) {
            masterVirtualEntities.add(masterEntity);
        }
    }

    /** succ-columns and actions which need model to be fully initialized */
    void resolveComputedContent(INmeConfigContext ctx) throws NmeException {
        // actions
        if (bean.getMatchingOperation() != null) {
            // Created here rather than in the constructor, since, as the method comment says, it
            // needs the fully initialized model.
            matchingAction = bean.getMatchingOperation().createAction(this, ctx);
        } else {
            matchingAction = null;
        }
        // The list is never cleared, so this method must run once; a second call would append
        // every action again.
        if (cleanseAction != null) {
            consolidationActions.add(cleanseAction);
        }
        if (matchingAction != null) {
            consolidationActions.add(matchingAction);
        }

        if (aggregatingAction != null){
            consolidationActions.add(aggregatingAction);
        }

        // analyze history collectors
        resolveHistoricalColumns(ctx);

        // Copy actions are appended after the cleanse, matching and aggregating actions, so they
        // come last in consolidationActions.
        createCopyActions(ctx);
    }

    /**
     * Must run after resolveRelationships, or the foreign key exclusion below sees no
     * relationships, and before initializePersistence, which needs the override columns.
     */
    void resolveOverrideColumns() {
        if (overridable.data()) {
            //for override columns include only data columns, but exclude FK columns of relationships to data entities
            for (INmeInstanceColumn col : getSourceColumns()) {
                // A source column is skipped when any relationship uses it as the child key column
                // with a DATA_ENTITY parent; all other overridable source columns are added.
                if (col.isOverridable() &&
                        relationships.values().stream()
                                .noneMatch(rel -> rel.getChildKeyColumn().equals(col.getName()) &&
                                        rel.getParent().getEntityUsage() == EntityUsageType.DATA_ENTITY)) {
                    // Only these data columns are marked directly overridable;
                    // isColumnDirectlyOverrideable depends on that flag.
                    addOverrideColumn(col.getName(), col.getType(), col.getSize(), true);
                }
            }
        }
        if (overridable.matching()) {
            // Four of the five match columns get overrides; the isolate flag column does not, and
            // all four are not directly overridable.
            for (INmeMatchingOperation.INmeMatchingColumns matching : getMatchings()) {
                addOverrideColumn(getColumnByName(matching.getMasterIdColumn()));
                addOverrideColumn(getColumnByName(matching.getMatchRuleNameColumn()));
                addOverrideColumn(getColumnByName(matching.getMatchQualityColumn()));
                addOverrideColumn(getColumnByName(matching.getMatchRelatedIdColumn()));
            }
        }
        if (overridable.activity()) {
            // eng_active is not an instance column, so it is added by name with the active flag
            // type and size 0.
            addOverrideColumn("eng_active", COL_ACTIVE_FLAG_TYPE, 0, false); //ENG_ACTIVE position
        }
    }

    private void addOverrideColumn(INmeInstanceColumn column) {
        addOverrideColumn(column.getName(), column.getType(), column.getSize(), false);
    }

    /**
     * Each override keeps the original value and the override value in two prefixed columns;
     * column city becomes o_city and a_city.
     */
    private void addOverrideColumn(String colName, EntityColumnType colType, int colSize, boolean directlyOverridable) {
        String origColName = "o_" + colName;
        String overColName = "a_" + colName;
        overrideColumns.put(colName, new NmeOverrideColumn(colName, colType, colSize, origColName, overColName, directlyOverridable));
    }

    /**
     * Validates each history collector definition and records it in historyCollectors; it must run
     * after all columns are registered because it looks them up by name.
     */
    private void resolveHistoricalColumns(INmeConfigContext ctx) throws NmeConfigException {
        // find historized columns
        Set<String> historizedCols = new HashSet<String>();
        for (InstanceEntityBean.InstanceColumnBean col : bean.getColumns()) {
            InstanceEntityBean.HistoryCollectorBean hc = col.getHistoryCollector();
            if (hc != null) {
                // validate
                NmeConfigUtil.assertNotNull(hc.getColumnName(), "Source column not defined for historized column " + name + "." + col.getName(), ctx);
                INmeInstanceColumn srcColumn = getColumnByName(hc.getColumnName());
                INmeInstanceColumn targetColumn = getColumnByName(col.getName());

                NmeConfigUtil.assertNotNull(srcColumn, "Column '" + hc.getColumnName() + "' not found on " + name, ctx);
                // The target is the collector column itself, which the constructor registered, so
                // a miss here is an internal error rather than a configuration error.
                AssertUtil.assertNotNull(targetColumn, "no target?");

                NmeConfigUtil.assertTrue(hc.getSeparator() != null && hc.getSeparator().length() > 0, "Separator is missing on history collector definition at " + name + "." + col.getName(), ctx);

                // checks
                NmeConfigUtil.assertTrue(srcColumn.getOrigin() == targetColumn.getOrigin(), "Column origin of history column " + name + "." + col.getName() +
                        " must match the origin of the source column " + hc.getColumnName(), ctx);
                // Each source column may have at most one collector; two collectors over status
                // make the second fail here.
                NmeConfigUtil.assertTrue(!historizedCols.contains(hc.getColumnName()), "Multiple history columns defined for column " + name + "." + hc.getColumnName(), ctx);

                historizedCols.add(hc.getColumnName());

                // A collector may not read from another collector, which would chain history
                // columns.
                NmeConfigUtil.assertTrue(!srcColumn.isHistoryCollector(), "Cannot historize history collector " + name + "." + col.getName(), ctx);
                NmeConfigUtil.assertTrue(targetColumn.getType() == EntityColumnType.STRING, "History collector columns " + name + "." + col.getName() + " must be a string", ctx);

                int maxLen = hc.getMaxLength();
                // A negative configured length falls back to the target column size; -1 with a
                // 500-wide target column gives 500.
                if (maxLen < 0) {
                    maxLen = targetColumn.getSize();
                }
                historyCollectors.add(new HistoryCollectorInfo(col.getName(), hc.getColumnName(), maxLen, hc.getMaxCount(), hc.getSeparator()));
            }
        }
    }

    /**
     * Each old-value column name must differ from every column name and from every other old-value
     * column name; any clash raises a configuration error.
     */
    private void validateOldValueColumns(INmeConfigContext ctx) throws NmeConfigException {
        Set<String> oldValueColumns = new HashSet<String>();
        for (INmeInstanceColumn col : columns.values()) {
            if (col.getOldValueColumn() != null) {
                NmeConfigUtil.assertTrue(!columns.containsKey(col.getOldValueColumn()),"oldValueColumn has same name as other column", ctx);
                NmeConfigUtil.assertTrue(!oldValueColumns.contains(col.getOldValueColumn()), "two oldValueColumns with same name", ctx);
                oldValueColumns.add(col.getOldValueColumn());
            }
        }
    }

    /**
     * Works in three passes: group copy columns by action key, attach history collectors to their
     * source column's action, then build one CopyInstanceColumnsAction per key.
     */
    private void createCopyActions(INmeConfigContext ctx) throws NmeConfigException {
        MultiHashMap<String, InstanceEntityBean.InstanceColumnBean> copyColsByAction = new MultiHashMap<String, InstanceEntityBean.InstanceColumnBean>();
        MultiHashMap<String, String> histColsByAction = new MultiHashMap<String, String>();
        Map<String, String> columnToAction = new HashMap<String, String>();
        // generate copy-matching actions for columns
        for (InstanceEntityBean.InstanceColumnBean col : bean.getColumns()) {
            InstanceColumnOrigin origin = col.getOrigin();
            if (col.getHistoryCollector() == null) {
                if (InstanceColumnOrigin.isCopyOrigin(origin)) {
                    NmeConfigUtil.assertNotNull(col.getValueSource(), "value source not defined for column " + col.getName(), ctx);
                    // The key joins origin and relationship name, so columns with the same copy
                    // origin through the same relationship share one action, while a different
                    // relationship gives a separate one.
                    String act = origin + " " + col.getValueSource().getRelationshipName();

                    copyColsByAction.put(act, col);
                    columnToAction.put(col.getName(), act);
                } else if (col.getValueSource() != null) {
                    throw new NmeConfigException(ctx, "Value source cannot be defined for column " + col.getName() + " of origin " + col.getOrigin());
                }
            }
        }

        // resolve the history column links to actions
        for (InstanceEntityBean.InstanceColumnBean col : bean.getColumns()) {
            InstanceColumnOrigin origin = col.getOrigin();
            // A collector is attached only when it has a copy origin and its source column was
            // grouped in the first pass; otherwise no action gets it.
            if (col.getHistoryCollector() != null) {
                if (InstanceColumnOrigin.isCopyOrigin(origin)) {
                    String act = columnToAction.get(col.getHistoryCollector().getColumnName());
                    if (act != null) {
                        histColsByAction.put(act, col.getName());
                    }
                }
            }
        }

        // build copy actions
        for (String act : copyColsByAction.keySet()) {
            List<InstanceEntityBean.InstanceColumnBean> copyCols = copyColsByAction.get(act);
            List<String> histCols = histColsByAction.get(act);
            // Groups without history columns get an empty list, so the action never receives null.
            if (histCols == null) {
                histCols = Collections.emptyList();
            }
            consolidationActions.add(new CopyInstanceColumnsAction(copyCols, histCols, this, ctx));
        }
    }

    /**
     * All columns must be registered first, so that all key tables can be
     * appended AFTER the backing table!
     */
    void initializePersistence(INmePersistenceLayer persistence, INmeConfigContext ctx) throws NmeException {
        // id is the primary key, and indexes come from getIndexedColums, so relationships and
        // masters must already be registered when this runs.
        List<INmePersistentColumn> persistentColumns = makePersistenceColumnList();
        backingTable = persistence.registerTable(name + "_i", persistentColumns, "id", getIndexedColums());

        // The override table name extends the backing table's name; if that is party_i, this gives
        // party_i_o.
        String overrideTableName = backingTable.getName() + "_o";
        if (overridable.table()) {
            // With table overrides on, an empty override set means resolveOverrideColumns found
            // nothing to override, which is reported as a configuration error.
            if (overrideColumns.size() == 0) {
                throw new NmeConfigException(ctx, "Override columns are empty. Turn of overrides on entity level.");
            }
            List<INmePersistentColumn> persistentOverrideColumns = getPersistentColumns(overrideColumns.values());
            overrideTable = persistence.registerTable(overrideTableName, persistentOverrideColumns, "id", Collections.emptySet());
        }

        // One key table per matching, stored in matching order for getKeyTableIndex.
        for (INmeMatchingOperation.INmeMatchingColumns mc : getMatchings()) {
            INmePersistentTable keyTable = createKeyTable(mc.getName(), persistence);
            backingKeyTables.put(mc.getName(), keyTable);
        }

        // allow proposals' persistence layer to initialize
        for (NmeMatchProposalEntity mpt : matchProposalEntities.values()) {
            mpt.initializePersistence(persistence, ctx);
        }
    }

    /**
     * Key tables hold a uni_key string of KEY_COLUMN_SIZE and an instance_id, both indexed and
     * with no primary key, since null is passed.
     */
    private INmePersistentTable createKeyTable(String bktName, INmePersistenceLayer persistence) throws NmeException {
        List<INmePersistentColumn> cols = new ArrayList<INmePersistentColumn>();
        Set<String> indexedCols = new HashSet<String>();
        cols.add(new NmePersistentColumnImpl("uni_key", EntityColumnType.STRING, KEY_COLUMN_SIZE));
        cols.add(new NmePersistentColumnImpl("instance_id", EntityColumnType.LONG_INT));
        indexedCols.add("uni_key");
        indexedCols.add("instance_id");

        return persistence.registerTable(name + KEY_TABLE_INFIX + bktName, cols, null, indexedCols);
    }

    private List<INmePersistentColumn> getPersistentColumns(Collection<NmeOverrideColumn> overrideCols) {
        List<INmePersistentColumn> cols = new ArrayList<>();

        // The override table reuses the instance id column so each override row matches a backing
        // row by id.
        INmePersistentColumn overrideIdColumn = (INmePersistentColumn) getColumnByName("id");
        cols.add(overrideIdColumn);

        // Every override adds two columns after id, so three override columns give a seven-column
        // table.
        for (NmeOverrideColumn override : overrideCols) {
            cols.add(new NmePersistentColumnImpl(override.origName, override.type, override.size));
            // The a_ column always uses the override type with size 0, whatever the original
            // column type.
            cols.add(new NmePersistentColumnImpl(override.overName, OVERRIDE_OVER_COLUMN_TYPE, 0));
        }

        return cols;
    }

    /**
     * Collects columns other rows or masters point at: source_id, relationship keys, virtual
     * master relationship keys and grouping columns, minus id.
     */
    protected Set<String> getIndexedColums() {
        Set<String> ret = new HashSet<>();
        // columns we may want to point to
        ret.add("source_id");

        // relationship columns
        for (INmeInstanceRelationship rel : relationships.values()) {
            // The empty then-branch lets everything through except a relationship from a
            // DICTIONARY parent to a DATA_ENTITY child, which is skipped.
            if (rel.getParent().getEntityUsage() != EntityUsageType.DICTIONARY
                    || rel.getChild().getEntityUsage() != EntityUsageType.DATA_ENTITY) {
            } else {
                // dictionary-to-data relationships are not indexed
                continue;
            }
            // Both checks are independent, so a relationship from this entity to itself indexes
            // both its child and parent key columns.
            if (rel.getChild() == this) {
                ret.add(rel.getChildKeyColumn());
            }
            if (rel.getParent() == this) {
                ret.add(rel.getParentKeyColumn());
            }
        }
        for (INmeMasterEntity t : masterVirtualEntities) {
            for (INmeMasterRelationship mr : t.getRelationships()) {
                if (mr.getParent().getEntityUsage() != EntityUsageType.DICTIONARY
                        || mr.getChild().getEntityUsage() != EntityUsageType.DATA_ENTITY) {
                } else {
                    // dictionary-to-data relationships are not indexed
                    continue;
                }
                // Key columns are added only on the side where this virtual master is the child or
                // the parent.
                if (mr.getChild() == t) {
                    ret.add(mr.getChildKeyColumn());
                }
                if (mr.getParent() == t) {
                    ret.add(mr.getParentKeyColumn());
                }
            }
        }
        for (INmeMasterEntity t : masterEntities) {
            String groupingColumn = t.getConsolidation().getGroupingColumn();
            if (groupingColumn != null) {
                ret.add(groupingColumn);
            }
        }

        if (aggregatingAction != null) {
            ret.add(aggregatingAction.getGroupingColumn());
        }

        // id is dropped because it is already passed to registerTable as the primary key.
        ret.remove("id");

        return ret;
    }

    /**
     * Each relationship declared on this entity (the child) is stored here and as a reverse entry
     * on its parent, so typeMap must already hold every entity by name.
     */
    public void resolveRelationships(final Map<String, NmeInstanceEntity> typeMap, INmeInstanceModel instanceModel, final INmeConfigContext ctx) throws NmeConfigException {
        for (InstanceEntityBean.InstanceRelationshipBean relBean : bean.getRelationships()) {
            NmeConfigUtil.assertNotNull(relBean.getParentEntity(), "parent entity must be present on a relationship", ctx);
            NmeConfigUtil.assertNotNull(relBean.getParentColumn(), "parent column must be present on a relationship", ctx);
            NmeConfigUtil.assertNotNull(relBean.getForeignKeyColumn(), "foreign key column must be present on a relationship", ctx);

            NmeInstanceEntity parentEntity = typeMap.get(relBean.getParentEntity());
            NmeConfigUtil.assertNotNull(parentEntity, "Parent entity '" + relBean.getParentEntity() + "' not found on a relationship", ctx);
            String revName = relBean.getReverseName();
            // A missing reverse name defaults to the forward name plus _rev, so owner becomes
            // owner_rev.
            if (revName == null) {
                revName = relBean.getName() + "_rev";
            }

            // One handler serves both directions; the forward and reverse entries share it.
            INmeInstanceRelationshipType relType = relBean.getType().createInstanceHandler(parentEntity, this, instanceModel, ctx);

            addRelationship(new NmeInstanceRelationship(relBean.getName(), revName, parentEntity, this,
                    relBean.getParentColumn(), relBean.getForeignKeyColumn(), false, relType, ctx), ctx);
            // The reverse entry keeps the same parent, child and key columns, swaps the two names
            // and passes true; a reverse name already used on the parent raises a duplicate error.
            parentEntity.addRelationship(new NmeInstanceRelationship(revName, relBean.getName(), parentEntity, this,
                    relBean.getParentColumn(), relBean.getForeignKeyColumn(), true, relType, ctx), ctx);
        }
    }

    /**
     * Like addColumn, a second relationship with the same name on one entity is a configuration
     * error.
     */
    private void addRelationship(INmeInstanceRelationship rel, INmeConfigContext ctx) throws NmeConfigException {
        Object old = relationships.put(rel.getName(), rel);
        if (old != null) {
            throw new NmeConfigException(ctx, "Duplicate relationship '" + rel.getName() + "' on " + getName());
        }
    }

    private List<INmePersistentColumn> makePersistenceColumnList() {
        List<INmePersistentColumn> persistentColumns = new ArrayList<>();
        // Instance columns go first and the engine columns follow them in the backing table.
        persistentColumns.addAll(columns.values());
        // add engine columns to persistent columns
        for (NmeColumn engineCol : engineColumnsSet) {
            // The origin engine column is stored as a LONG_INT column with the same name rather
            // than under its own definition.
            if (engineCol == COL_ENG_ORIGIN) {
                persistentColumns.add(new NmeColumn(engineCol.getName(), EntityColumnType.LONG_INT));
            } else {
                persistentColumns.add(engineCol);
            }
        }
        return persistentColumns;
    }

    /**
     * Replaces any earlier restart columns; each name is looked up in the instance columns.
     */
    public void setRestartColumns(Set<String> columnNames) {
        this.restartColumns.clear();
        for (String colName : columnNames) {
            NmeInstanceColumn col = columns.get(colName);
            this.restartColumns.add(col);
        }
    }

    @Override
    public INmeInstanceColumn getColumnByName(String name) {
        return columns.get(name);
    }

    @Override
    public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
        // A new accessor is created on every call.
        return new NmeEngineColumnAccessor(engineColumnName);
    }

    @Override
    public Collection<INmeInstanceColumn> getColumns() {
        return Collections.unmodifiableCollection(columns.values());
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public INmePersistentTable getTable() {
        return backingTable;
    }

    @Override
    public INmePersistentTable getOverrideTable() {
        return overrideTable;
    }

    @Override
    public INmePersistentTable getKeyTable(String name) {
        return backingKeyTables.get(name);
    }

    @Override
    public int getKeyTableIndex(String name) {
        // Position follows matching order; with key tables m1 and m2, m2 gives 1 and an unknown
        // name gives -1.
        int idx = 0;
        for (Map.Entry<String, INmePersistentTable> entry : backingKeyTables.entrySet()) {
            if (entry.getKey().equals(name)) {
                return idx;
            }
            idx += 1;
        }
        return -1;
    }

    /**
     * Returns the map's live values view in matching order.
     */
    public Collection<INmePersistentTable> getKeyTables() {
        return backingKeyTables.values();
    }

    @Override
    public int getKeyColumnSize() {
        // Same width as the uni_key column of every key table.
        return KEY_COLUMN_SIZE;
    }

    @Override
    public INmeMatchProposalEntity getMatchProposalEntity(INmeMatchingOperation.INmeMatchingColumns matching) {
        return matchProposalEntities.get(matching.getName());
    }

    /**
     * Both maps are updated; a second id with the same numeric code or name replaces the earlier
     * entry in that map.
     */
    public void registerOriginId(NmeOriginId id) {
        originsById.put(id.getNumericId(), id);
        originsByName.put(id.getName(), id);
    }

    @Override
    public INmeOriginId getOriginIdByName(String name) {
        return originsByName.get(name);
    }

    @Override
    public INmeOriginId getOriginIdByCode(long code) {
        return originsById.get(code);
    }

    @Override
    public Collection<INmeOriginId> getOriginIds() {
        // Values come from the by-code map, so the list follows numeric codes rather than names.
        return originsById.values();
    }

    @Override
    public Collection<INmeConsolidationAction> getConsolidationActions() {
        // Returns the internal list itself, so callers see actions added later by
        // resolveComputedContent.
        return consolidationActions;
    }

    @Override
    public INmeConsolidationAction getMatchAction() {
        return matchingAction;
    }

    @Override
    public INmeConsolidationAction getCleanseAction() {
        return cleanseAction;
    }

    @Override
    public INmeConsolidationAction getAggregatingAction() {
        return aggregatingAction;
    }

    @Override
    public INmeMatchingOperation.INmeMatchingColumns[] getMatchings() {
        // Null-safe variant; getMatching below reads the matching operation without this check.
        if (bean.getMatchingOperation() != null) {
            return bean.getMatchingOperation().getMatchings();
        } else {
            return NO_MATCHINGS;
        }
    }

    @Override
    public INmeMatchingOperation.INmeMatchingColumns getMatching(String groupingColumn) {
        // Expects a configured matching operation; returns the first matching whose master id
        // column equals the argument, or null if none does.
        for (INmeMatchingOperation.INmeMatchingColumns matching : bean.getMatchingOperation().getMatchings()) {
            if (groupingColumn.equals(matching.getMasterIdColumn())) {
                return matching;
            }
        }

        return null;
    }

    @Override
    public INmeMatchingOperation getMatchingOperation() {
        return bean.getMatchingOperation();
    }

    @Override
    public Collection<INmeMasterEntity> getMasterEntities() {
        return masterEntities;
    }

    @Override
    public Collection<INmeMasterEntity> getMasterEntity(String matchingName) {
        // Builds a new, possibly empty, collection; only masters with a grouping column are
        // searched, since addMasterEntity keeps only those.
        Collection<INmeMasterEntity> masters = new ArrayList<>();
        for (INmeMasterEntity master : masterEntities) {
            if (matchingName.equals(master.getConsolidation().getMatching().getName())) {
                masters.add(master);
            }
        }
        return masters;
    }

    @Override
    public INmeInstanceRelationship getRelationshipByName(String name) {
        return relationships.get(name);
    }

    @Override
    public Collection<INmeInstanceRelationship> getRelationships() {
        return Collections.unmodifiableCollection(relationships.values());
    }

    @Override
    public String toString() {
        return "InstanceEntity(" + name + ")";
    }

    @Override
    public boolean hasMaster() {
        return hasMaster;
    }

    /**
     * Returns the internal list, in the order of the configured columns.
     */
    public List<HistoryCollectorInfo> getHistoryCollectors() {
        return historyCollectors;
    }

    @Override
    public List<INmeInstanceColumn> getRestartColumns() {
        // Empty until setRestartColumns is called.
        return restartColumns;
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
    public EntityUsageType getEntityUsage() {
        return usage;
    }

    @Override
    public NmeEntityId getEntityId() {
        return entityId;
    }

    @Override
    public boolean isColumnDirectlyOverrideable(String colName) {
        // True only for source data columns added by resolveOverrideColumns; match columns and
        // eng_active are never directly overridable.
        return overridable.data() && overrideColumns.get(colName) != null && overrideColumns.get(colName).isDirectlyOverrideable();
    }

    @Override
    public INmeOverridableEntity.INmeOverridable getOverridable() {
        return overridable;
    }

}
