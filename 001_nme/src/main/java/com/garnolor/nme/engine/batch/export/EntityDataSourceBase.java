/*
 * Holds the shared configuration and provider logic for entity export data sources: prefix, entity
 * name, search scope and column conditions, all set through setters. createBatchInterface checks
 * the entity, turns the conditions into a search map keyed by column name, and lets a subclass add
 * entries through afterConditions. It then hands everything to createDataProvider. ProviderBase
 * keeps that state and answers only for the name prefix plus entity name. It prunes the requested
 * columns before calling the subclass's createRecordsIterable.
 */
package com.garnolor.nme.engine.batch.export;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchTransactionBase;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.engine.batch.export.ExportHelper;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class EntityDataSourceBase<TYPE extends INmeEntityBase, MODEL, DATA_PROVIDER>  {

	/**
	 * Prepended to the entity name to form the single data source name a provider answers to.
	 */
	protected String prefix = "";

	protected String entity;
	
	/**
	 * Passed unchanged to the provider, which uses it for every record search.
	 */
	protected SearchScope scope = SearchScope.EXISTING;
	
	/**
	 * An empty array is allowed: createBatchInterface only logs a warning and starts with an empty
	 * search map.
	 */
	protected ExportCondition[] conditions = new ExportCondition[0];
	


	/**
	 * Checks run in a fixed order, and each failure raises a config error through ctx: entity name
	 * present, entity found by typeResolver, then for each condition its column exists, is not a
	 * duplicate, and its value parses. With conditions status=A and status=B, the second one fails
	 * the duplicate check.
	 */
	protected DATA_PROVIDER createBatchInterface(Function<String, TYPE> typeResolver, INmeConfigContext ctx, MODEL model) throws NmeException {
		NmeConfigUtil.assertNotNull(entity, "Entity name is missing on master entity data source", ctx);
		TYPE instanceEntity = typeResolver.apply(entity);
		NmeConfigUtil.assertNotNull(instanceEntity, "Entity '" + entity + "' does not exist on instance layer", ctx);
		
		if (conditions.length < 1) {
			ctx.getLogger().warn(MessageFormat.format("DataProvider {0} for {1} has no conditions",
					getClass().getSimpleName(), entity));
		}
		Map<String, Object> search = new HashMap<>();
		for (ExportCondition cond : conditions) {
			INmeColumnBase col = instanceEntity.getColumnByName(cond.getColumn());
			NmeConfigUtil.assertNotNull(col,
					MessageFormat.format("Column {0} is missing on instance entity {1} data source",
							cond.getColumn(), entity), ctx);
			// The map keeps one value per key, so a second condition on the same column name would
			// silently replace the first; it is rejected instead.
			if (search.containsKey(cond.getColumn())) {
				throw new NmeConfigException(	ctx,
						MessageFormat.format("Duplicate column condition {0} on instance entity {1}",
								cond.getColumn(), entity));
			}
			try {
				search.put(cond.getColumn(), cond.getCondition(col));
			} catch (Exception e) {
				throw new NmeConfigException(	ctx,
						MessageFormat.format("Cannot parse export condition {0} on instance entity {1}",
								cond, entity),
								e);
			}
		}
		// Runs after the user conditions so a subclass can validate against the model and add or
		// override search entries.
		afterConditions(model, search, ctx);
		
		return createDataProvider(instanceEntity, prefix, scope, search);
	}


	protected void afterConditions(MODEL model, Map<String, Object> search, INmeConfigContext ctx) throws NmeConfigException {
	}


	/**
	 * Returns null by default; subclasses override it to build their own provider type.
	 */
	protected DATA_PROVIDER createDataProvider(TYPE instanceType, String prefix, SearchScope scope, Map<String, Object> search) {
		return null;
	}

	
	abstract static class ProviderBase<TYPE extends INmeEntityBase, MODEL, TRAN extends INmeBatchTransactionBase> {
		
		protected final String prefix;
		
		protected final TYPE entity;
		
		protected final SearchScope scope;
		
		protected final Map<String, Object> search;
		
		
		protected ProviderBase(final TYPE entity, final String prefix, final SearchScope scope, final Map<String, Object> search) {
			this.prefix = prefix;
			this.entity = entity;
			this.scope = scope;
			this.search = search;
		}

		
		public INmeDisposableIterable<Map<String, Object>> getDataSourceFor(String name, Map<String, String> parameters, Collection<String> columnNames,
				TRAN trans) throws NmeException {
			// Exact, case-sensitive match on prefix plus entity name; any other name returns null.
			if (!name.equals(prefix + entity.getName())) return null;
						
			// The subclass receives only the column list as pruned by ExportHelper for this
			// entity.
			columnNames = ExportHelper.pruneDataColumnsForExport(columnNames, entity);

			return createRecordsIterable(columnNames, trans);
		}
		
		
		protected abstract INmeDisposableIterable<Map<String, Object>> createRecordsIterable(Collection<String> columnNames, TRAN tran) throws NmeException;

		
		public Set<String> getDefinedDataSourceNames() {
			Set<String> ret = new HashSet<>();
			ret.add(prefix + entity.getName());
			return ret;
		}
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix
	 *            the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return the entity
	 */
	public String getEntity() {
		return entity;
	}

	/**
	 * @param entity
	 *            the entity to set
	 */
	public void setEntity(String entity) {
		this.entity = entity;
	}

	/**
	 * @return the scope
	 */
	public SearchScope getScope() {
		return scope;
	}

	/**
	 * @param scope
	 *            the scope to set
	 */
	public void setScope(SearchScope scope) {
		this.scope = scope;
	}

	/**
	 * @return the conditions
	 */
	public ExportCondition[] getConditions() {
		return conditions;
	}

	/**
	 * @param conditions
	 *            the conditions to set
	 */
	public void setConditions(ExportCondition[] conditions) {
		this.conditions = conditions;
	}

}
