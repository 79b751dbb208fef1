/*
 * Turns a configured entity name, plus an optional list of column names, into a delta entity bound
 * to the data model. create checks that the name is set and resolves it to an instance entity. It
 * then takes either the entity's source columns or the checked list of configured columns. A
 * subclass receives that column list through the abstract create overload. The nested base entity
 * keeps the resolved entity, the columns and the deletion strategy for the code that uses them.
 */
package com.garnolor.nme.internal.engine.services.handlers.rw;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.InstanceColumnOrigin;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.engine.batch.SourceDeletionStrategy;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class NmeDeltaBaseEntityConfig implements INmeDeltaEntityConfig {

    /**
     * Shared base for concrete delta entities. The constructor copies the column list into a new
     * array once, so later changes to the list passed in do not show through getInputColumns.
     */
    abstract static class NmeDeltaBaseEntity implements INmeDeltaEntity {
        protected final INmeInstanceEntity type;
        protected final INmeInstanceColumn[] columns;
        protected final SourceDeletionStrategy sourceDeletionStrategy;

        public NmeDeltaBaseEntity(final INmeInstanceEntity type, List<INmeInstanceColumn> columns, final SourceDeletionStrategy sourceDeletionStrategy) {
            this.type = type;
            this.columns = columns.toArray(new INmeInstanceColumn[columns.size()]);
            this.sourceDeletionStrategy = sourceDeletionStrategy;
        }

        @Override
        public INmeInstanceEntity getEntity() {
            return type;
        }

        @Override
        public INmeInstanceColumn[] getInputColumns() {
            return columns;
        }

        @Override
        public boolean isDependentEntity() {
            // Base entities report that they are not dependent; the method is not final, so a
            // subclass can override it.
            return false;
        }
    }

    protected String            name;
    /**
     * Optional column names; create treats null as "use all source columns of the entity".
     */
    protected String[]          columns;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }

    @Override
    public INmeDeltaEntity create(INmeDataModel model, Map<String, CentralEntity> centralEntities, SourceDeletionStrategy sourceDeletionStrategy, final INmeConfigContext configCtx) throws NmeConfigException {
        // The name is checked first because the model lookup below needs it; failures go through
        // NmeConfigUtil with configCtx.
        NmeConfigUtil.assertNotEmpty(name, "ProcessDeltaService entity configuration is missing name", configCtx);
        INmeInstanceEntity type = model.getInstanceLayer().getEntity(name);
        NmeConfigUtil.assertNotNull(type, MessageFormat.format("ProcessDeltaService: instance entity {0} not found", name), configCtx);
        // Only null selects the default columns; an empty array goes to convertColumns and
        // produces an empty column list.
        if (columns == null) {
            return create(model, centralEntities, type, type.getSourceColumns(), sourceDeletionStrategy, configCtx);
        } else {
            return create(model, centralEntities, type, convertColumns(columns, type, configCtx), sourceDeletionStrategy, configCtx);
        }
    }

    /**
     * Resolves each configured name to a column of the entity, in the configured order. Each
     * column must exist, have SOURCE origin and not be a history collector. Duplicate names are
     * not filtered, so a name listed twice appears twice in the result.
     */
    private List<INmeInstanceColumn> convertColumns(String[] colNames, final INmeInstanceEntity type, final INmeConfigContext configCtx) throws NmeConfigException {
        final List<INmeInstanceColumn> colList = new ArrayList<INmeInstanceColumn>();
        for (String colName : colNames) {
                INmeInstanceColumn column = type.getColumnByName(colName);
            // The entity in the message is taken from the name field, not from the type parameter.
            NmeConfigUtil.assertNotNull(column, MessageFormat.format("Column {0} does not exist on entity {1}", colName, name), configCtx);
            NmeConfigUtil.assertTrue(column.getOrigin() == InstanceColumnOrigin.SOURCE, MessageFormat.format("Column {0} cannot be on input because its origin is not SOURCE", colName), configCtx);
            NmeConfigUtil.assertTrue(!column.isHistoryCollector(), MessageFormat.format("Column {0} cannot be on input because it is historyCollector", colName), configCtx);
            colList.add(column);
        }
        return colList;
    }

    /**
     * Subclass hook that builds the concrete delta entity from the resolved entity, the final
     * column list and the deletion strategy.
     */
    protected abstract INmeDeltaEntity create(INmeDataModel model, Map<String, CentralEntity> centralEntities, INmeInstanceEntity type, List<INmeInstanceColumn> columns, SourceDeletionStrategy sourceDeletionStrategy, final INmeConfigContext configCtx) throws NmeConfigException;
}
