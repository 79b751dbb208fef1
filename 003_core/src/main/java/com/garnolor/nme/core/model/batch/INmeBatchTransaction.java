/*
 * Full batch transaction built on the base lifecycle. It hands out typed accessors for instance,
 * master and match proposal entities and applies changes together with a list of child
 * consolidation actions. It also acts as a factory for uniquers, hashers, storages and joiners.
 * The generic factories take EntityColumnType descriptions or serializers for their keys and
 * values.
 */
package com.garnolor.nme.core.model.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;

import java.util.List;
import java.util.Map;

public interface INmeBatchTransaction extends INmeBatchTransactionBase {
    void applyChanges(List<INmeConsolidationAction> childActions, INmeProgressReporter progressReporter, INmeTaskExecutionContext context) throws NmeException;

    INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException;
    INmeBatchMasterAccessor getMasterAccessor(INmeMasterEntity entity) throws NmeException;
    INmeBatchMatchProposalAccessor getMatchProposalAccessor(INmeMatchProposalEntity entity) throws NmeException;

    //Utilities
    INmeUniquer<String> createStringUniquer() throws NmeException;
    INmeUniquer<Long> createLongUniquer() throws NmeException;
    INmeUniquer<Object> createGenericUniquer(EntityColumnType columnType) throws NmeException;
    //TODO optimization, accept ISerializer
    <T> INmeHasher<T, Map<String, Object>> createGenericHasher(EntityColumnType keyType, Map<String, EntityColumnType> columnNames) throws NmeException;
    <K,V> INmeHasher<K,V> createGenericHasher(EntityColumnType keyType, EntityColumnType valueType) throws NmeException;
    <T> INmeRecordStorage<T> createGenericStorage(ISerializer<T> serializer);
    <T> INmeRecordJoiner<T> createGenericJoiner(Class<T> keyClass, ISerializer<?>... serializers) throws NmeException;
}
