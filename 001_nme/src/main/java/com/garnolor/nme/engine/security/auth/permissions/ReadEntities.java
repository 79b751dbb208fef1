/*
 * Grants read access to a configured list of entities, each optionally narrowed to certain columns
 * and to records meeting conditions on column values. validate resolves every entry against the
 * data model, builds its restrictions and stores them in a map keyed by entity type;
 * getReadEntityRestrictions only looks that map up, so validate must run first. An entry that
 * fails while being resolved or built is logged and skipped, and any type not in the map is
 * denied.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.NmeSecurityRecordConditionBean;
import com.garnolor.nme.core.services.INmeServiceExecutor;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.model.beans.NmeEntityIdBean;
import com.garnolor.nme.internal.engine.security.NmeSecurityEntityRestrictions;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Permission for reading entities defined by names and layers.
 *
 */
public class ReadEntities extends NmePermissionConfigBase {

	/** entities and their permissions */
	private NmeEntityIdPermissionsBean[] entities;

	/**
	 * Filled by validate. A type is absent here when it was never configured or its entry was
	 * skipped, and it then reads as NO_ACCESS.
	 */
	private Map<INmeEntityBase, INmeSecurityReadRestrictions> typesRestrictions;

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) throws NmeConfigException {
		typesRestrictions = new HashMap<>();

		for (NmeEntityIdPermissionsBean entity : entities) {
			// These required-attribute checks sit outside the try below, so a failure from them is
			// not turned into a warning here.
			NmeConfigUtil.assertNotNull(StringUtil.trimToNull(entity.getName()), MessageFormat.format(
					"Entity in {0} is missing name attribute", this.getClass().getSimpleName()), configCtx);
			NmeConfigUtil.assertNotNull(StringUtil.trimToNull(entity.getLayer()), MessageFormat.format(
					"Entity in {0} is missing layer attribute", this.getClass().getSimpleName()), configCtx);
			// Only the master layer needs a master view. The comparison ignores case but not
			// surrounding spaces, which trimming does not remove here.
			if ("master".equalsIgnoreCase(entity.getLayer())) {
				NmeConfigUtil.assertNotNull(StringUtil.trimToNull(entity.getMasterView()), MessageFormat.format(
						"Entity in {0} is missing masterView attribute", this.getClass().getSimpleName()), configCtx);
			}
			try {
				INmeEntityBase type = dataModel.findEntity(entity.getName(), entity.getLayer(), entity.getMasterView(), configCtx);
				INmeSecurityReadRestrictions restrictions = createRestrictions(type, entity, configCtx);
				// put runs before the duplicate check, so when an entity is listed twice the later
				// entry's restrictions have already replaced the earlier ones by the time the
				// duplicate is reported.
				INmeSecurityReadRestrictions old = typesRestrictions.put(type, restrictions);
				NmeConfigUtil.assertTrue(old == null,
						MessageFormat.format("Duplicate entity {0} in {1}", entity, this.getClass().getSimpleName()), configCtx);
			} catch (NmeConfigException e) {
				// Any NmeConfigException from resolving or building this entry is only logged, so
				// the remaining entries are still processed.
				configCtx.getLogger().warn(e.getMessage());
			}
		}
	}

	/**
	 * Turns one configured entry into read restrictions. When there are no columns and no
	 * conditions the result is FULL_ACCESS. Listed columns must exist in the type and are extended
	 * with the identifier, so columns {"name"} give {"name","id"}. With no columns listed,
	 * ALL_COLUMNS is kept and only the conditions limit access. Each condition value is passed
	 * through its column type's fromObject before it is added to the search parameters.
	 */
	private INmeSecurityReadRestrictions createRestrictions(INmeEntityBase type, NmeEntityIdPermissionsBean bean,
			INmeConfigContext configCtx) throws NmeConfigException {
		if (bean.getColumns().length == 0 && bean.getConditions().length == 0) {
			return INmeSecurityReadRestrictions.FULL_ACCESS;
		}
		Set<String> columns = INmeSecurityReadRestrictions.ALL_COLUMNS;
		if (bean.getColumns().length > 0) {
			columns = new HashSet<>();
			for (String columnName : bean.getColumns()) {
				NmeConfigUtil.assertNotNull(type.getColumnByName(columnName),
						MessageFormat.format("Column {0} referenced in permission {1}''s columns is not in type {2}", columnName,
								this.getClass().getSimpleName(), type.getName()),
						configCtx);
				columns.add(columnName);
			}
			// "id" column is always included

			columns.add("id");
		}
		NmeSearchParameters conditions = new NmeSearchParameters();
		for (NmeSecurityRecordConditionBean condition : bean.getConditions()) {
			String columnName = condition.getColumn();
			EntityColumnType columnType = getConditionColumnType(type, columnName, configCtx);
			Object value = columnType.fromObject(condition.getValue());

			conditions.addParameter(columnName, value);
		}
		return new NmeSecurityEntityRestrictions(columns, conditions);
	}

	/**
	 * Resolves the type used to convert a condition value. The two pseudo-column names are tested
	 * before the type's own columns, so they need no column definition. On a non-instance entity,
	 * eng_source_system falls through to the real-column lookup.
	 */
	private EntityColumnType getConditionColumnType(INmeEntityBase type, String columnName, INmeConfigContext ctx)
			throws NmeConfigException {
		if (columnName.equals("eng_source_system") && type instanceof INmeInstanceEntity) {
			// the eng_source_system pseudo-column is allowed for instance entities only
			return EntityColumnType.STRING;
		}
		if (columnName.equals("eng_active")) {
			// the eng_active pseudo-column is allowed for all entities
			return EntityColumnType.BOOLEAN;
		}
		INmeColumnBase column = type.getColumnByName(columnName);
		NmeConfigUtil.assertNotNull(column, MessageFormat
				.format("Column {0} referenced in permission {1}''s conditions is not in type {2}", columnName,
						this.getClass().getSimpleName(), type.getName()),
				ctx);
		return column.getType();
	}

	@Override
	public INmeSecurityReadRestrictions getReadEntityRestrictions(INmeEntityBase type) {
		INmeSecurityReadRestrictions restrictions = typesRestrictions.get(type);
		if (restrictions == null) {
			return INmeSecurityReadRestrictions.NO_ACCESS;
		}
		return restrictions;
	}

	public NmeEntityIdPermissionsBean[] getEntities() {
		return entities;
	}

	public void setEntities(NmeEntityIdPermissionsBean[] entities) {
		this.entities = entities;
	}

	/**
	 * One configured entry: the entity identity inherited from the base bean plus optional column
	 * and condition lists. Both lists default to empty arrays, which createRestrictions reads as
	 * no limit.
	 */
	public static class NmeEntityIdPermissionsBean extends NmeEntityIdBean {

		/** the column names allowed to read */
		private String[] columns = new String[0];

		/** the conditions a record must meet to be allowed to read */
		private NmeSecurityRecordConditionBean[] conditions = new NmeSecurityRecordConditionBean[0];

		public String[] getColumns() {
			return columns;
		}

		public void setColumns(String[] columns) {
			this.columns = columns;
		}

		public NmeSecurityRecordConditionBean[] getConditions() {
			return conditions;
		}

		public void setConditions(NmeSecurityRecordConditionBean[] conditions) {
			this.conditions = conditions;
		}

	}

}
