/*
 * Draft-specific entity filter that adds a collection of allowed workflow steps to the paging,
 * condition, sort and id settings held by MdmEntityFilter. Instances come either from the
 * ten-argument constructor or from the hand-written MdmDraftFilterBuilder returned by
 * draftBuilder. Unlike the parent's Lombok builder, this builder sets no defaults and has no
 * singular adders, so unset fields stay zero or null. For example, a filter built without calling
 * limit gets limit 0, while the parent builder would give 100 and AND.
 */
package com.garnolor.nme.core.mda.api.drafts;

import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.MdmEntityFilter;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;

import java.util.Collection;

public class MdmDraftFilter extends MdmEntityFilter implements IMdmDraftFilter {
    /**
     * Holds the reference that was passed in, which is null when the builder never set it.
     */
    private final Collection<IMdmDraftFilterStep> allowedSteps;

    @Override
    public Collection<IMdmDraftFilterStep> getAllowedSteps() {
        return allowedSteps;
    }

    /**
     * The arguments go to the parent's all-arguments constructor in the parent's field declaration
     * order. Swapping the two Long collections would still compile but would mix ignored ids with
     * id-in conditions.
     */
    public MdmDraftFilter(int start, int limit, NmeLogicalOperator logicalOperator, Collection<IMdmColumnCondition> columnConditions, Collection<IMdmSortColumn> sortColumns, Collection<Long> ignoredIds, Collection<Long> idInConditions, IMdmSqlCondition sqlCondition, Collection<IMdmInCondition> inConditions, Collection<IMdmDraftFilterStep> allowedSteps) {
        super(start, limit, logicalOperator, columnConditions, sortColumns, ignoredIds, idInConditions, sqlCondition, inConditions);
        this.allowedSteps = allowedSteps;
    }

    /**
     * A static builder() here would hide the parent's Lombok builder() with an incompatible return
     * type, so this entry point has its own name.
     */
    public static MdmDraftFilterBuilder draftBuilder() {
        return new MdmDraftFilterBuilder();
    }

    /**
     * Each setter overwrites its field and returns this for chaining. Collections are taken as
     * whole references, so a later call replaces the earlier collection instead of adding to it.
     */
    public static class MdmDraftFilterBuilder {
        private int start;
        private int limit;
        private NmeLogicalOperator logicalOperator;
        private Collection<IMdmColumnCondition> columnConditions;
        private Collection<IMdmSortColumn> sortColumns;
        private Collection<Long> ignoredIds;
        private Collection<Long> idInConditions;
        private IMdmSqlCondition sqlCondition;
        private Collection<IMdmInCondition> inConditions;
        private Collection<IMdmDraftFilterStep> allowedSteps;

        /**
         * Package-private, so code outside this package gets a builder only through draftBuilder.
         */
        MdmDraftFilterBuilder() {
        }

        public MdmDraftFilterBuilder start(int start) {
            this.start = start;
            return this;
        }

        public MdmDraftFilterBuilder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public MdmDraftFilterBuilder logicalOperator(NmeLogicalOperator logicalOperator) {
            this.logicalOperator = logicalOperator;
            return this;
        }

        public MdmDraftFilterBuilder columnConditions(Collection<IMdmColumnCondition> columnConditions) {
            this.columnConditions = columnConditions;
            return this;
        }

        public MdmDraftFilterBuilder sortColumns(Collection<IMdmSortColumn> sortColumns) {
            this.sortColumns = sortColumns;
            return this;
        }

        public MdmDraftFilterBuilder ignoredIds(Collection<Long> ignoredIds) {
            this.ignoredIds = ignoredIds;
            return this;
        }

        public MdmDraftFilterBuilder idInConditions(Collection<Long> idInConditions) {
            this.idInConditions = idInConditions;
            return this;
        }

        public MdmDraftFilterBuilder sqlCondition(IMdmSqlCondition sqlCondition) {
            this.sqlCondition = sqlCondition;
            return this;
        }

        public MdmDraftFilterBuilder inConditions(Collection<IMdmInCondition> inConditions) {
            this.inConditions = inConditions;
            return this;
        }

        public MdmDraftFilterBuilder allowedSteps(Collection<IMdmDraftFilterStep> allowedSteps) {
            this.allowedSteps = allowedSteps;
            return this;
        }

        /**
         * Can be called more than once, and each call creates a new filter that shares the same
         * collection references.
         */
        public MdmDraftFilter build() {
            return new MdmDraftFilter(start, limit, logicalOperator, columnConditions, sortColumns, ignoredIds, idInConditions, sqlCondition, inConditions, allowedSteps);
        }

        /**
         * Prints every field including allowedSteps, and collections appear through their own
         * toString.
         */
        @Override
        public String toString() {
            return "MdmDraftFilter.MdmDraftFilterBuilder(start=" + this.start + ", limit=" + this.limit + ", logicalOperator=" + this.logicalOperator + ", columnConditions=" + this.columnConditions + ", sortColumns=" + this.sortColumns + ", ignoredIds=" + this.ignoredIds + ", idInConditions=" + this.idInConditions + ", sqlCondition=" + this.sqlCondition + ", inConditions=" + this.inConditions + ", allowedSteps=" + this.allowedSteps + ")";
        }
    }
}
