/*
 * Describes a paged entity query. Start and limit set the window, a logical operator combines the
 * column conditions, and there are also in-conditions, id inclusion and exclusion lists, sort
 * columns and an optional compiled SQL condition. Each nested interface describes one kind of
 * condition or sort and refers to its column through IMdmFilterColumn.
 */
package com.garnolor.nme.core.mda.api.filter;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSortType;

import java.util.Collection;
import java.util.List;

public interface IMdmEntityFilter {
    interface IMdmInCondition {
        IMdmFilterColumn getFilterColumn();

        Collection<Object> getValues();
    }

    interface IMdmColumnCondition {
        IMdmFilterColumn getFilterColumn();

        StorageExpressionOperator getOperator();

        Value<Object> getValue();

        boolean isCaseSensitive();

        /**
         * Defaults to false, so an implementation such as MdmColumnCondition that does not
         * override it never negates.
         */
        default boolean isNegation() {
            return false;
        }
    }

    int getStart();

    int getLimit();

    /**
     * Default false; MdmEntityFilter overrides it only to delegate back to this default.
     */
    default boolean isSample() {
        return false;
    }

    NmeLogicalOperator getLogicalOperator();

    Collection<IMdmColumnCondition> getColumnConditions();

    Collection<IMdmInCondition> getInConditions();

    Collection<Long> getIdInConditions();

    Collection<Long> getIgnoredIds();

    Collection<IMdmSortColumn> getSortColumns();

    IMdmSqlCondition getSqlCondition();

    interface IMdmSortColumn {
        IMdmFilterColumn getFilterColumn();

        NmeSortType getSortType();
    }

    /**
     * Keeps the compiled SQL text together with an ordered list of the columns and values it
     * refers to.
     */
    interface IMdmSqlCondition {
        String getCompiledSqlCondition();

        List<IMdmSqlConditionColumn> getSqlConditionColumns();
    }

    interface IMdmSqlConditionColumn {
        Object getValue();

        IMdmFilterColumn getName();
    }
}
