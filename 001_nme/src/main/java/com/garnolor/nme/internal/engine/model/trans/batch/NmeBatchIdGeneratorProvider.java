package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmeIdSequence;

/**
 * Holds the two ways a batch transaction can hand out record IDs: the shared sequence or a
 * caller-chosen one.
 */
public class NmeBatchIdGeneratorProvider {
    /**
     * Function to get ID from shared ID sequence
     */
    public static final INmeBatchIdGenerator SHARED_ID_GENERATOR = trans -> trans.nextId();

    /**
     * Returns new ID generator function for given {@link INmeIdSequence}.
     *
     * @param sequence id sequence
     * @return new ID generator
     */
    public static INmeBatchIdGenerator createBatchIdGenerator(INmeIdSequence sequence) {
        // The sequence is captured once, so every call of the returned generator draws from that
        // same sequence.
        return trans -> trans.nextId(sequence);
    }

    @FunctionalInterface
    public interface INmeBatchIdGenerator {

        /**
         * Returns next ID for given {@link INmeBatchTransactionEx}.
         *
         * @param trans batch transaction
         * @return next ID
         * @throws NmeException if anything goes wrong
         */
        long nextId(INmeBatchTransactionEx trans) throws NmeException;

    }
}
