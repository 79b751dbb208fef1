/*
 * A found record: its id and, for a requested filter column, its value as an
 * IMdmValueWithOverride.
 */
package com.garnolor.nme.core.mda.api;

import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.mda.api.filter.IMdmValueWithOverride;

public interface IMdmRecord {
    IMdmValueWithOverride getMdmValue(IMdmFilterColumn column);

    long getId();
}
