/*
 * Looks up the draft ids linked to a record id. EMPTY_MAPPING returns null, not an empty list, for
 * every id.
 */
package com.garnolor.nme.core.mda.api.drafts;

import java.util.List;

public interface IMdmRecordToDraftMapper {
    IMdmRecordToDraftMapper EMPTY_MAPPING = (recordId) -> null;

    List<Long> getDraftIds(Long recordId);
}
