/*
 * Pairs a filter column with a sort direction so a filter can describe ordering; both are set at
 * construction and only read back.
 */
package com.garnolor.nme.core.mda.api.filter;

import com.garnolor.nme.core.persistence.NmeSortType;

public class MdmSortColumn implements IMdmEntityFilter.IMdmSortColumn {
    private final NmeSortType sortType;
    private IMdmFilterColumn column;

    public MdmSortColumn(IMdmFilterColumn column, NmeSortType sortType) {
        this.column = column;
        this.sortType = sortType;
    }

    @Override
    public IMdmFilterColumn getFilterColumn() {
        return column;
    }

    @Override
    public NmeSortType getSortType() {
        return sortType;
    }
}
