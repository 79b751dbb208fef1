/*
 * Translates a filter and the caller's row permission into NmeSearchParameters trees and an order
 * definition for the persistence layer. The row permission is checked first: NONE yields null,
 * which callers read as no access, ALL adds no restriction, and RESTRICTED adds an OR of native
 * SQL fragments that is ANDed with the filter. Each part of the filter (column conditions, id
 * list, ignored ids, per-column value lists, raw SQL condition) becomes one sub-node, and the
 * sub-nodes are combined by the filter's logical operator. All methods are static and keep no
 * state.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.nme.core.mda.api.IMdmSecurityProvider;
import com.garnolor.nme.core.mda.api.MdmRowPermission;
import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.StorageExpressionOperator;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeNativeCondition;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.util.Collections;

public class MdmFilterConverter {

	/**
	 * ALL gives a plain id equality, RESTRICTED ANDs that equality with the row condition, NONE
	 * returns null; any other state throws.
	 */
	public static NmeSearchParameters crateFindByIdSearch(long id, IMdmSecurityProvider securityProvider, INmeEntityBase entity) {
		MdmRowPermission rowPermission = securityProvider.getRowPermission(entity.getEntityId());
		switch (rowPermission.getState()) {
		case NONE:
			return null;
		case ALL:
			return new NmeSearchParameters(Collections.singletonMap("id", id));
		case RESTRICTED:
			NmeSearchParameters searchParameters = new NmeSearchParameters(NmeLogicalOperator.AND);
			searchParameters.addParameter(new NmeSearchParameter("id", id));
			searchParameters.addParameter(getRowPermissionSearch(rowPermission));
			return searchParameters;
		default:
			throw new RuntimeException();
		}
	}

	public static NmeSearchParameters convertFilter(IMdmEntityFilter filter, IMdmSecurityProvider securityProvider, INmeEntityBase entity, RdmExprDatabaseType dbType) {
		final MdmRowPermission rowPermission = securityProvider.getRowPermission(entity.getEntityId());
		NmeSearchParameters rowSearch = null;
		switch (rowPermission.getState()) {
		case NONE:
			return null;
		// RESTRICTED falls through to the default break after setting rowSearch; ALL leaves
		// rowSearch null.
		case RESTRICTED:
			rowSearch = getRowPermissionSearch(rowPermission);
		default:
			break;
		}
		if (!hasFilter(filter)) {
			// With no filter parts the result is the row condition alone, or an empty parameter
			// set when access is unrestricted.
			return rowSearch == null ? new NmeSearchParameters() : rowSearch;
		}

		// The entity's columns are passed on only for the raw SQL condition, which is checked
		// against them.
		final IMdmFilterColumn[] columnsArray = (IMdmFilterColumn[]) entity.getColumns().toArray(new INmeColumnBase[0]);
		final NmeSearchParameters filterCondition = getFilterConditions(filter, columnsArray, dbType);
		if (rowSearch == null) {
			return filterCondition;
		} else {
			// AND makes a row match only if it satisfies both the filter and at least one
			// row-permission fragment.
			final NmeSearchParameters searchParameters = new NmeSearchParameters(NmeLogicalOperator.AND);
			searchParameters.addParameter(filterCondition);
			searchParameters.addParameter(rowSearch);
			return searchParameters;
		}
	}

	/**
	 * Only these five parts count; sorting, paging and sample settings do not make a filter
	 * non-empty.
	 */
	private static boolean hasFilter(IMdmEntityFilter filter) {
		return filter.getColumnConditions().size() > 0
				|| filter.getIdInConditions().size() > 0
				|| filter.getIgnoredIds().size() > 0
				|| filter.getInConditions().size() > 0
				|| filter.getSqlCondition() != null;
	}

	/**
	 * The same logical operator joins the sub-nodes here and the column conditions inside
	 * getColumnSearch, while the id, ignored-id and value-list nodes use fixed operators.
	 */
	private static NmeSearchParameters getFilterConditions(IMdmEntityFilter filter, IMdmFilterColumn[] columns, RdmExprDatabaseType dbType) {
		final NmeSearchParameters filterConditions = new NmeSearchParameters(filter.getLogicalOperator());
		if (filter.getColumnConditions().size() > 0) {
			filterConditions.addParameter(getColumnSearch(filter));
		}

		if (filter.getIdInConditions().size() > 0) {
			// Wanted ids are ORed: ids 3 and 7 give id = 3 OR id = 7.
			final NmeSearchParameters idInCondition = new NmeSearchParameters(NmeLogicalOperator.OR);
			for (final Long id : filter.getIdInConditions()) {
				idInCondition.addParameter(new NmeSearchParameters(Collections.singletonMap("id", id)));
			}
			filterConditions.addParameter(idInCondition);
		}

		if (filter.getIgnoredIds().size() > 0) {
			// Ignored ids are ANDed as inequalities: ids 3 and 7 give id <> 3 AND id <> 7.
			final NmeSearchParameters ignoredIdCondition = new NmeSearchParameters(NmeLogicalOperator.AND);
			for (final Long id : filter.getIgnoredIds()) {
				ignoredIdCondition.addParameter("id",  new NmeRelationalCondition(NmeRelationalOperator.NE, id));
			}
			filterConditions.addParameter(ignoredIdCondition);
		}

		if (filter.getInConditions().size() > 0) {
			// Each in-condition is an OR of equalities on its column, and separate in-conditions
			// are always ANDed: status in (A, B) gives status = A OR status = B.
			final NmeSearchParameters idConditions = new NmeSearchParameters(NmeLogicalOperator.AND);
			for (final IMdmEntityFilter.IMdmInCondition condition : filter.getInConditions()) {
				final NmeSearchParameters idCondition = new NmeSearchParameters(NmeLogicalOperator.OR);
				final String colName = condition.getFilterColumn().getName();
				for (final Object value : condition.getValues()) {
					idCondition.addParameter(colName,  new NmeRelationalCondition(NmeRelationalOperator.EQ, value));
				}
				idConditions.addParameter(idCondition);
			}
			filterConditions.addParameter(idConditions);
		}

		if (filter.getSqlCondition() != null) {
			// The raw SQL condition is passed with the entity columns and the database dialect to
			// MdmAdvancedFilterConverter, and its result is added as one more sub-node.
			filterConditions.addParameter(MdmAdvancedFilterConverter.checkAndGetSqlCondition(filter, columns, dbType));
		}

		return filterConditions;
	}

	/**
	 * A row passes if any one of the permission's native SQL fragments matches it; any state other
	 * than RESTRICTED throws.
	 */
	private static NmeSearchParameters getRowPermissionSearch(MdmRowPermission rowPermission) {
		if (rowPermission.getState() == MdmRowPermission.RowPermissionType.RESTRICTED) {
			final NmeSearchParameters rowCondition = new NmeSearchParameters(NmeLogicalOperator.OR);
			for (final String sqlRowPermission : rowPermission.getSqlRowPermissions()) {
				rowCondition.addParameter(new NmeNativeCondition(sqlRowPermission));
			}
			return rowCondition;
		}
		throw new RuntimeException();
	}

	private static NmeSearchParameters getColumnSearch(IMdmEntityFilter filter) {
		final NmeSearchParameters columnConditionSearch = new NmeSearchParameters(filter.getLogicalOperator());
		for (final IMdmEntityFilter.IMdmColumnCondition columnCondition : filter.getColumnConditions()) {
			final NmeRelationalOperator operator = convertOperator(columnCondition.getOperator());
			final IMdmFilterColumn filterColumn = columnCondition.getFilterColumn();
			// A condition without a value gets a null operand and no case-sensitivity flag.
			if (columnCondition.getValue() == null) {
				columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, null));
			} else {
				// Matching is case-insensitive only for STRING columns whose condition is not
				// marked case sensitive; every other column type compares case-sensitively.
				final boolean caseSensitive = filterColumn.getType() != EntityColumnType.STRING || columnCondition.isCaseSensitive();
				if (columnCondition.getOperator() == StorageExpressionOperator.BEGINS_WITH) {
					// Pattern operators wrap the value in wildcards: "abc" becomes "abc%" for
					// BEGINS_WITH and NOT_BEGINS_WITH, "%abc" for ENDS_WITH, and "%abc%" for
					// CONTAINS and EXCEPT, and convertOperator picks LIKE or NOT_LIKE.
					columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, columnCondition.getValue().getValue() + "%", caseSensitive));
				} else if (columnCondition.getOperator() == StorageExpressionOperator.NOT_BEGINS_WITH) {
					columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, columnCondition.getValue().getValue() + "%", caseSensitive));
				} else if (columnCondition.getOperator() == StorageExpressionOperator.ENDS_WITH) {
					columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, "%" + columnCondition.getValue().getValue(), caseSensitive));
				} else if (columnCondition.getOperator() == StorageExpressionOperator.CONTAINS) {
					columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, "%" + columnCondition.getValue().getValue() + "%", caseSensitive));
				} else if (columnCondition.getOperator() == StorageExpressionOperator.EXCEPT) {
					columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, "%" + columnCondition.getValue().getValue() + "%", caseSensitive));
				} else {
					// All other operators compare against the value unchanged.
					columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, columnCondition.getValue().getValue(), caseSensitive));
				}
			}
		}
		return columnConditionSearch;
	}

	/**
	 * The three positive pattern operators map to LIKE and the two negated ones to NOT_LIKE, while
	 * the emptiness checks map to null tests; any operator not listed throws.
	 */
	private static NmeRelationalOperator convertOperator(StorageExpressionOperator operator) {
		switch (operator) {
		case EQ:
			return NmeRelationalOperator.EQ;
		case NEQ:
			return NmeRelationalOperator.NE;
		case GT:
			return NmeRelationalOperator.GT;
		case LT:
			return NmeRelationalOperator.LT;
		case GTE:
			return NmeRelationalOperator.GE;
		case LTE:
			return NmeRelationalOperator.LE;
		case CONTAINS:
		case BEGINS_WITH:
		case ENDS_WITH:
			return NmeRelationalOperator.LIKE;
		case IS_EMPTY:
			return NmeRelationalOperator.IS_NULL;
		case IS_NOT_EMPTY:
			return NmeRelationalOperator.IS_NOT_NULL;
		case EXCEPT:
		case NOT_BEGINS_WITH:
			return NmeRelationalOperator.NOT_LIKE;
		default:
			throw new UnsupportedOperationException("Operator is not implemented yet: " + operator);
		}
	}

	/**
	 * Sample filters get no ordering. A single sort column is used as given, and with none the
	 * order is ascending id when idSortCondition is set, otherwise null.
	 */
	public static NmeOrderDefinition convertOrder(IMdmEntityFilter filter, boolean idSortCondition) {
		if (filter.isSample()) {
			return null;
		}

		if (filter.getSortColumns().size() > 1) {
			throw new RuntimeException("Ordering for more than one columns is not supported yet.");
		}

		// at most one sort column exists here; use it if present
		for (final IMdmEntityFilter.IMdmSortColumn sortColumn : filter.getSortColumns()) {
			return new NmeOrderDefinition(sortColumn.getFilterColumn().getName(), sortColumn.getSortType());
		}

		if (idSortCondition) {
			return new NmeOrderDefinition("id", NmeSortType.ASC);
		}
		return null;
	}
}
