/*
 * Transaction for the no-database layer: table and dataset accessors are shared empty instances,
 * and commit, rollback, close and visibility updates do nothing. The object also serves as its own
 * parallel accessor. Ids come from the owning layer's shared generator, and the transaction id is
 * drawn from there on first request and then kept.
 */
package com.garnolor.nme.persistence.csv.nodb;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistentDataset;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.NmeTransactionReference;
import com.garnolor.nme.io.memory.InMemoryIdGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class NoDbTransaction implements INmePersistentTransaction, INmePrivatePersistentTransaction {
    /**
     * Writes nothing on serialize and returns null on deserialize, so transaction ids do not
     * survive a round trip.
     */
    private static final ISerializer<Object> XID_SERIALIZER = new ISerializer<Object>() {
        public void serialize(Object object, OutputStream output) {}

        public Object deserialize(InputStream input) {
            return null;
        }
    };
    /**
     * One stateless accessor serves every table of every transaction.
     */
    private static final NoDbTableAccessor ACCESSOR = new NoDbTableAccessor();
    private static final NoDbDatasetAccessor DS_ACCESSOR = new NoDbDatasetAccessor();

    private final NoDbPersistenceLayer owner;
    /**
     * Null until getTransactionId first runs; getDebugInfo shows tid=null before then.
     */
    private Long transactionId;
    private final boolean readOnly;

    public NoDbTransaction(NoDbPersistenceLayer owner, boolean readOnly) {
        this.owner = owner;
        this.readOnly = readOnly;
    }

    /**
     * Returns this same object, so the parallel accessor and the transaction share state,
     * including the transaction id.
     */
    @Override
    public INmePrivatePersistentTransaction createParallelAccessor() {
        return this;
    }

    @Override
    public boolean supportsParallelExecution() {
        return true;
    }

    @Override
    public INmeTableAccessor getTableAccessor(INmePersistentTable table) {
        return ACCESSOR;
    }

    @Override
    public INmeDatasetAccessor getDatasetAccessor(INmePersistentDataset dataset) {
        return DS_ACCESSOR;
    }

    @Override
    public void commit() {}

    @Override
    public void rollback() {}

    @Override
    public void close() {}

    /**
     * Takes the next value from the owner's shared generator, so ids are unique across all
     * transactions of one layer.
     */
    @Override
    public long nextId() throws NmeException {
        return owner.getIdService().nextValue();
    }

    /**
     * Accepts only InMemoryIdGenerator instances, which is what
     * NoDbPersistenceLayer.createIdSequence returns. Any other sequence, including null, raises
     * IllegalArgumentException.
     */
    @Override
    public long nextId(INmeIdSequence idSequence) throws NmeException {
        if (!(idSequence instanceof InMemoryIdGenerator)) {
            throw new IllegalArgumentException(idSequence + " is not " + InMemoryIdGenerator.class.getName());
        }
        return ((InMemoryIdGenerator)idSequence).nextValue();
    }

    /**
     * Assigned lazily: if the first call consumes id 5 from the shared generator, every later call
     * returns 5 again without consuming more.
     */
    @Override
    public long getTransactionId() throws NmeException {
        if (transactionId != null) {
            return transactionId;
        }

        transactionId = nextId();
        return transactionId;
    }

    /**
     * The reference carries no further references; the set is always empty.
     */
    @Override
    public NmeTransactionReference getTransactionReference() throws NmeException {
        return new NmeTransactionReference(getTransactionId(), Collections.emptySet());
    }

    @Override
    public void updateVisibility() {}

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public ISerializer<Object> getXidSerializer() {
        return XID_SERIALIZER;
    }

    @Override
    public String getDebugInfo() {
        return "NoDbTransaction(readOnly=" + readOnly + ", tid=" + transactionId + ")";
    }

    public void dispose() {

    }

}
