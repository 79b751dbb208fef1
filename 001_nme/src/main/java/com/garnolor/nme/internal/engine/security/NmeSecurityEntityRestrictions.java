/*
 * Holds one entity's read restrictions as an allowed column set plus record search parameters.
 * combineRestrictions merges several such restrictions into one that grants whatever any of them
 * grants, uniting the column sets and joining record restrictions under OR.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NmeSecurityEntityRestrictions implements INmeSecurityReadRestrictions {

    /**
     * Either a set of column names or the ALL_COLUMNS sentinel, which callers recognise by
     * identity.
     */
    private final Set<String> columns;
    /**
     * combineRestrictions treats a null value here as no row limit.
     */
    private final NmeSearchParameters recordRestrictions;

    public NmeSecurityEntityRestrictions(Set<String> columns, NmeSearchParameters recordRestrictions) {
        this.columns = columns;
        this.recordRestrictions = recordRestrictions;
    }

    @Override
    public Set<String> getColumns() {
        return columns;
    }

    @Override
    public NmeSearchParameters getRecordRestrictions() {
        return recordRestrictions;
    }

    /**
     * Empty input means no access, and a single entry is returned unchanged; otherwise the result
     * only widens as each entry is added.
     */
    public static INmeSecurityReadRestrictions combineRestrictions(List<INmeSecurityReadRestrictions> restrictionList) {
        if (restrictionList.isEmpty()) {
            return INmeSecurityReadRestrictions.NO_ACCESS;
        }
        if (restrictionList.size() == 1) {
            return restrictionList.get(0);
        }
        boolean allColumns = false;
        boolean allRows = false;
        Set<String> distinctColumns = new HashSet<>();
        NmeSearchParameters restrictions = new NmeSearchParameters(NmeLogicalOperator.OR);
        for (INmeSecurityReadRestrictions r : restrictionList) {
            // Once any entry allows all columns, later column sets are skipped because the result
            // will be ALL_COLUMNS.
            if (!allColumns) {
                if (r.getColumns() != INmeSecurityReadRestrictions.ALL_COLUMNS) {
                    distinctColumns.addAll(r.getColumns());
                } else {
                    allColumns = true;
                }
            }
            if (!allRows) {
                // Each limited entry becomes one branch of the OR group; a null entry lifts the
                // row limit, and later entries are no longer added.
                if (r.getRecordRestrictions() != null) {
                    restrictions.addParameter(r.getRecordRestrictions());
                } else {
                    allRows = true;
                }
            }
        }
        // For example {a, b} limited to R1 plus {b, c} with no row limit gives {a, b, c} with
        // ALL_RECORDS; {a} limited to R1 plus ALL_COLUMNS limited to R2 gives ALL_COLUMNS with R1
        // OR R2.
        if (allColumns && allRows) {
            return INmeSecurityReadRestrictions.FULL_ACCESS;
        }
        if (allColumns) {
            distinctColumns = INmeSecurityReadRestrictions.ALL_COLUMNS;
        }
        if (allRows) {
            return new NmeSecurityEntityRestrictions(distinctColumns, INmeSecurityReadRestrictions.ALL_RECORDS);
        }
        return new NmeSecurityEntityRestrictions(distinctColumns, restrictions);
    }
}
