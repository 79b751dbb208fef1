/*
 * Common column contract: adaptable, usable as a filter column, and reporting a size.
 */
package com.garnolor.nme.core.model;

import com.garnolor.nme.core.INmeAdaptable;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;

public interface INmeColumnBase extends INmeAdaptable, IMdmFilterColumn {
    int getSize();
}
