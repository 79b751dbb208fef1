/*
 * Extends the history entity with persistence setup, an event filter and blob serializers. A
 * serializer is found either as the current one or by a stored format id, and the lookup by id can
 * throw.
 */
package com.garnolor.nme.history.model;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.plugin.history.INmeHistoryEntity;
import com.garnolor.nme.history.model.trans.INmeHistorySerializer;

/**
 * Additional capabilities of history entity.
 *
 */
public interface INmeHistoryEntityEx extends INmeHistoryEntity {
    String VALID_FROM_PREFIX = "q";

    void initPersistence(INmePersistenceLayer persistenceLayer) throws NmeException;

    INmeHistoryEventFilter getEventFilter();

    INmeHistorySerializer getBlobSerializer();
    INmeHistorySerializer getBlobSerializer(long formatId) throws NmeException;
}
