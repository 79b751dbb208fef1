/*
 * Extends the public batch transaction with access to its disposable holder and with id allocation
 * from a given id sequence.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.io.DisposableHolder;

public interface INmeBatchTransactionEx extends INmeBatchTransaction {

  DisposableHolder getDisposableHolder();

  long nextId(INmeIdSequence nextIdSeq) throws NmeException;

}
