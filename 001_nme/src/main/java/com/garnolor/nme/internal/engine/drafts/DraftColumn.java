package com.garnolor.nme.internal.engine.drafts;

import com.garnolor.nme.core.mda.api.drafts.IMdmDraftColumn;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.shared.MdmDraftColumn;

/**
 * Column of the MDM Draft object
 * Defines column's properties
 *
 *
 */
class DraftColumn implements IMdmDraftColumn {

    private final MdmDraftColumn column;
    private final EntityColumnType type;
    private int size;

    /**
     * Constructor.
     *
     * @param column       Column
     * @param type  Type of the column.
     */
    public DraftColumn(MdmDraftColumn column, EntityColumnType type) {
        // Delegates with size -1, which marks a column with no size set.
        this(column, type, -1);
    }

    /**
     * size is stored as given; -1 from the shorter constructor is passed through unchanged by
     * getSize.
     */
    public DraftColumn(MdmDraftColumn column, EntityColumnType type, int size) {
        this.column = column;
        this.type = type;
        this.size = size;
    }

    @Override
    public MdmDraftColumn getDraftColumn() {
        return column;
    }

    public EntityColumnType getType() {
        return type;
    }

    public int getSize() {
        return size;
    }
}
