/*
 * Default entity filter whose getters and builder are generated by Lombok. The builder starts at
 * start 0, limit 100 and AND, and leaves sqlCondition null. Conditions, sort columns and id lists
 * are collected one element at a time through singular adders, so an untouched collection builds
 * as an empty collection rather than null.
 */
package com.garnolor.nme.core.mda.api.filter;

import com.garnolor.dqc.commons.util.Value;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSortType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.Collection;

@Builder
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MdmEntityFilter implements IMdmEntityFilter {
    @Getter
    @Builder.Default
    int start = 0;

    @Getter
    @Builder.Default
    int limit = 100;

    @Getter
    @Builder.Default
    NmeLogicalOperator logicalOperator = NmeLogicalOperator.AND;

    @Getter
    @Singular
    Collection<IMdmColumnCondition> columnConditions;

    @Getter
    @Singular
    Collection<IMdmSortColumn> sortColumns;

    @Getter
    @Singular
    Collection<Long> ignoredIds;

    @Getter
    @Singular
    Collection<Long> idInConditions;

    @Getter
    @Builder.Default
    IMdmSqlCondition sqlCondition = null;

    @Getter
    @Singular
    Collection<IMdmInCondition> inConditions;

    /**
     * Only calls the interface default, so isSample stays false for this class.
     */
    @Override
    public boolean isSample() {
        return IMdmEntityFilter.super.isSample();
    }

    /**
     * Declaring the builder class lets Lombok add its generated members here next to the two
     * helper methods.
     */
    public static class MdmEntityFilterBuilder {

        /**
         * Appends to the sort list through the generated singular sortColumn, so the order of
         * calls becomes the sort priority order.
         */
        public MdmEntityFilterBuilder addOrder(IMdmFilterColumn filterColumn, NmeSortType sortType) {
            return this.sortColumn(new MdmSortColumn(filterColumn, sortType));
        }

        /**
         * Wraps the arguments in an MdmColumnCondition and appends it through the generated
         * singular columnCondition adder.
         */
        public MdmEntityFilterBuilder addColumnCondition(IMdmFilterColumn filterColumn, StorageExpressionOperator operator, Value<Object> value, boolean caseSensitive) {
            return this.columnCondition(new MdmColumnCondition(filterColumn, operator, value, caseSensitive));
        }

    }
}
