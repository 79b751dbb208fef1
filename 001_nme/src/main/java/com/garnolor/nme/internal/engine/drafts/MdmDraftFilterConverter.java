/*
 * Turns a draft filter into a nested NmeSearchParameters tree and an optional single-column order
 * for draft searches. convertFilter first builds an OR over the allowed workflow steps. If any
 * other filter part is set, it ANDs that OR with one group built from column conditions, id lists,
 * IN conditions and a raw SQL condition. Column operators are mapped to relational operators, and
 * pattern operators get % wildcards added to their value. Every method is static and no state is
 * kept between calls.
 */
package com.garnolor.nme.internal.engine.drafts;

import com.garnolor.nme.core.mda.api.drafts.IMdmDraftColumn;
import com.garnolor.nme.core.mda.api.drafts.IMdmDraftFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.StorageExpressionOperator;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.internal.engine.mda.MdmAdvancedFilterConverter;
import com.garnolor.nme.shared.MdmDraftColumn;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;

import java.util.Collection;
import java.util.Collections;

/**
 * Stateless helper whose two public entry points, convertFilter and convertOrder, are called from
 * MdmDraftServiceApi.findDrafts.
 */
public class MdmDraftFilterConverter {

    /**
     * Convert filter to search parameters.
     *
     * @param filter         Filter.
     * @param draftColumns draft columns from draft service
     * @param dbType         DB
     * @return Search params
     */
    public static NmeSearchParameters convertFilter(IMdmDraftFilter filter, Collection<IMdmDraftColumn> draftColumns, RdmExprDatabaseType dbType) {
        // An empty step list returns null rather than an empty parameter set, and the filter's
        // other conditions are then not converted at all, so callers must expect a null result.
        Collection<IMdmDraftFilter.IMdmDraftFilterStep> allowedSteps = filter.getAllowedSteps();
        if (allowedSteps.size() == 0) {
            return null;
        }
        // The step search is built before the filter check so it can be returned on its own when
        // the filter sets nothing else.
        NmeSearchParameters stepSearch = convertAllowedStep(allowedSteps);
        if (!hasFilter(filter)) {
            return stepSearch;
        }
        // The draft columns are handed over as a filter column array; only the SQL condition check
        // below uses it.
        IMdmFilterColumn[] columnsArray = draftColumns.toArray(new IMdmFilterColumn[0]);
        NmeSearchParameters filterCondition = getFilterConditions(filter, columnsArray, dbType);
        // Both groups must match. For example, steps A/1 and B/2 plus an id list {5} give (ID = 5)
        // AND (the A/1 step set OR the B/2 step set).
        NmeSearchParameters searchParameters = new NmeSearchParameters(NmeLogicalOperator.AND);
        searchParameters.addParameter(filterCondition);
        searchParameters.addParameter(stepSearch);
        return searchParameters;
    }

    private static NmeSearchParameters convertAllowedStep(Collection<IMdmDraftFilter.IMdmDraftFilterStep> allowedSteps) {
        // Any one step may match, so each step's workflow and step pair becomes one OR branch.
        NmeSearchParameters stepCondition = new NmeSearchParameters(NmeLogicalOperator.OR);
        for (IMdmDraftFilter.IMdmDraftFilterStep allowedStep : allowedSteps) {
            stepCondition.addParameter(addStepCondition(allowedStep));
        }
        return stepCondition;
    }

    private static INmeSearchParameter addStepCondition(IMdmDraftFilter.IMdmDraftFilterStep allowedStep) {
        // Each branch holds the workflow name and the step under the WORKFLOW and WF_STEP column
        // names, joined by the default operator of NmeSearchParameters.
        NmeSearchParameters searchParameters = new NmeSearchParameters();
        searchParameters.addParameter(MdmDraftColumn.WORKFLOW.name(), allowedStep.getWorkflow());
        searchParameters.addParameter(MdmDraftColumn.WF_STEP.name(), allowedStep.getStep());
        return searchParameters;
    }

    /**
     * Indicates whether any filter has been set.
     *
     * @param filter Filter.
     * @return Status.
     */
    private static boolean hasFilter(IMdmEntityFilter filter) {
        // Sort columns, start and limit are not counted here, so a filter that only sorts or pages
        // still yields just the step search.
        return filter.getColumnConditions().size() > 0 || filter.getIdInConditions().size() > 0 || filter.getIgnoredIds().size() > 0 || filter.getInConditions().size() > 0 || filter.getSqlCondition() != null;
    }

    private static NmeSearchParameters getFilterConditions(IMdmEntityFilter filter, IMdmFilterColumn[] nmeColumns, RdmExprDatabaseType dbType) {
        // The filter's own logical operator joins the parts added below; with OR, a draft that
        // matches any one part passes.
        NmeSearchParameters filterConditions = new NmeSearchParameters(filter.getLogicalOperator());
        if (filter.getColumnConditions().size() > 0) {
            filterConditions.addParameter(getColumnSearch(filter));
        }

        if (filter.getIdInConditions().size() > 0) {
            NmeSearchParameters idInCondition = new NmeSearchParameters(NmeLogicalOperator.OR);
            // Each listed id becomes one equality branch, and any one of them may match.
            for (Long id : filter.getIdInConditions()) {
                idInCondition.addParameter(new NmeSearchParameters(Collections.singletonMap(MdmDraftColumn.ID.name(), id)));
            }
            filterConditions.addParameter(idInCondition);
        }

        if (filter.getIgnoredIds().size() > 0) {
            NmeSearchParameters ignoredIdCondition = new NmeSearchParameters(NmeLogicalOperator.AND);
            // Every ignored id adds an ID NE check, and all of these must hold, so the draft's id
            // must differ from each one.
            for (Long id : filter.getIgnoredIds()) {
                ignoredIdCondition.addParameter(MdmDraftColumn.ID.name(), new NmeRelationalCondition(NmeRelationalOperator.NE, id));
            }
            filterConditions.addParameter(ignoredIdCondition);
        }

        if (filter.getInConditions().size() > 0) {
            NmeSearchParameters idConditions = new NmeSearchParameters(NmeLogicalOperator.AND);
            for (IMdmEntityFilter.IMdmInCondition condition : filter.getInConditions()) {
                // Within one IN condition the values are alternatives (column = v1 OR column =
                // v2), while separate IN conditions are all required by the enclosing AND.
                NmeSearchParameters idCondition = new NmeSearchParameters(NmeLogicalOperator.OR);

                String colName = condition.getFilterColumn().getName();
                for (Object value : condition.getValues()) {
                    idCondition.addParameter(colName, new NmeRelationalCondition(NmeRelationalOperator.EQ, value));
                }
                idConditions.addParameter(idCondition);
            }

            filterConditions.addParameter(idConditions);
        }

        if (filter.getSqlCondition() != null) {
            // The raw SQL condition is checked and converted by MdmAdvancedFilterConverter against
            // the draft columns and the database type.
            filterConditions.addParameter(MdmAdvancedFilterConverter.checkAndGetSqlCondition(filter, nmeColumns, dbType));
        }
        return filterConditions;
    }

    /**
     * Get column search parameters from MDA filter.
     *
     * @param filter Filter.
     * @return Search params.
     */
    private static NmeSearchParameters getColumnSearch(IMdmEntityFilter filter) {
        // The filter's logical operator is used again here, so the column conditions are combined
        // with it and then nested as one part of the outer group.
        NmeSearchParameters columnConditionSearch = new NmeSearchParameters(filter.getLogicalOperator());
        for (IMdmEntityFilter.IMdmColumnCondition columnCondition : filter.getColumnConditions()) {
            // Mapping happens before the null check, so an unsupported operator throws even when
            // the condition has no value.
            NmeRelationalOperator operator = convertOperator(columnCondition.getOperator());
            IMdmFilterColumn filterColumn = columnCondition.getFilterColumn();
            if (columnCondition.getValue() == null) {
                // A null value keeps the mapped operator with a null operand; for example, an
                // IS_EMPTY condition with no value becomes an IS_NULL check on the column.
                columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, null));
            } else {
                // Case sensitivity comes from the condition only for STRING columns; every other
                // column type is compared case-sensitively.
                boolean caseSensitive = filterColumn.getType() == EntityColumnType.STRING ? columnCondition.isCaseSensitive() : true;
                if (columnCondition.getOperator() == StorageExpressionOperator.BEGINS_WITH) {
                    // BEGINS_WITH maps to LIKE, so the value, turned into a string, gets a
                    // trailing wildcard: "abc" becomes "abc%".
                    columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, columnCondition.getValue().getValue() + "%", caseSensitive));
                } else if (columnCondition.getOperator() == StorageExpressionOperator.NOT_BEGINS_WITH) {
                    // NOT_BEGINS_WITH maps to NOT_LIKE and gets the same trailing wildcard.
                    columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, columnCondition.getValue().getValue() + "%", caseSensitive));
                } else if (columnCondition.getOperator() == StorageExpressionOperator.ENDS_WITH) {
                    // ENDS_WITH gets a leading wildcard: "abc" becomes "%abc".
                    columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, "%" + columnCondition.getValue().getValue(), caseSensitive));
                } else {
                    // CONTAINS and EXCEPT also land here and get wildcards on both sides; for example
                    // "abc" becomes "%abc%". Other values are used as given.
                    StorageExpressionOperator storageOperator = columnCondition.getOperator();
                    Object value = (storageOperator == StorageExpressionOperator.CONTAINS || storageOperator == StorageExpressionOperator.EXCEPT)
                            ? "%" + columnCondition.getValue().getValue() + "%" : columnCondition.getValue().getValue();
                    columnConditionSearch.addParameter(filterColumn.getName(), new NmeRelationalCondition(operator, value, caseSensitive));
                }
            }
        }
        return columnConditionSearch;
    }

    /**
     * Maps each storage operator onto a relational one. The pattern operators share LIKE or
     * NOT_LIKE and rely on getColumnSearch to add the wildcards.
     */
    private static NmeRelationalOperator convertOperator(StorageExpressionOperator operator) {
        switch (operator) {
            case EQ: {
                return NmeRelationalOperator.EQ;
            }
            case NEQ: {
                return NmeRelationalOperator.NE;
            }
            case GT: {
                return NmeRelationalOperator.GT;
            }
            case LT: {
                return NmeRelationalOperator.LT;
            }
            case GTE: {
                return NmeRelationalOperator.GE;
            }
            case LTE: {
                return NmeRelationalOperator.LE;
            }
            case CONTAINS:
            case BEGINS_WITH:
            case ENDS_WITH: {
                return NmeRelationalOperator.LIKE;
            }
            case IS_EMPTY: {
                return NmeRelationalOperator.IS_NULL;
            }
            case IS_NOT_EMPTY: {
                return NmeRelationalOperator.IS_NOT_NULL;
            }
            case EXCEPT:
            case NOT_BEGINS_WITH: {
                return NmeRelationalOperator.NOT_LIKE;
            }
            // Any operator not listed above throws UnsupportedOperationException, which aborts the
            // whole filter conversion.
            default: {
                throw new UnsupportedOperationException("Operator is not implemented yet: " + operator);
            }
        }
    }

    /**
     * Convert order from MDA filter to order definition.
     *
     * @param filter Filter.
     * @return Order definition if set. Null otherwise.
     */
    public static NmeOrderDefinition convertOrder(IMdmEntityFilter filter) {
        // Only one sort column is supported. Two or more throw, and none returns null after the
        // loop.
        if (filter.getSortColumns().size() > 1) {
            throw new RuntimeException("Ordering for more than one columns is not supported yet.");
        }
        // The loop returns on its first pass, so it just reads the single sort column's name and
        // sort type.
        for (IMdmEntityFilter.IMdmSortColumn sortColumn : filter.getSortColumns()) {
            return new NmeOrderDefinition(sortColumn.getFilterColumn().getName(), sortColumn.getSortType());
        }
        return null;
    }
}
