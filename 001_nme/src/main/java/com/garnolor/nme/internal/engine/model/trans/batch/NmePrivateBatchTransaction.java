/*
 * Gives parallel callers their own view of a main batch transaction by pairing the owning
 * NmeBatchTransaction with a private persistent transaction. Accessors for instance, master and
 * match proposal entities are created on first request, cached per entity and reused. They read
 * and write through this object and the private transaction, but their records live in the owner's
 * record holders, reached through WrappingDataHolder. Factory, id and timestamp methods are passed
 * to the owner while holding its monitor, so several subtransactions can call it at once. Commit,
 * applyChanges and rollback throw; dispose releases the private transaction and unregisters this
 * object from the owner.
 */
package com.garnolor.nme.internal.engine.model.trans.batch;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeParallelStrategy;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMatchProposalRecord;
import com.garnolor.nme.core.model.batch.INmeDuplicateDetector;
import com.garnolor.nme.core.model.batch.INmeHasher;
import com.garnolor.nme.core.model.batch.INmeIdSet;
import com.garnolor.nme.core.model.batch.INmePrivateBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeRecordJoiner;
import com.garnolor.nme.core.model.batch.INmeRecordStorage;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.persistence.INmeIdSequence;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.internal.engine.model.AbstractMasterEntity;
import com.garnolor.nme.internal.engine.model.NmeInstanceEntity;
import com.garnolor.nme.internal.engine.model.NmeMatchProposalEntity;
import com.garnolor.nme.io.DisposableHolder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transaction implementation allowing simultaneous parallel access. The real implementation delegates to owning main transaction instance.
 *
 */
public class NmePrivateBatchTransaction implements INmePrivateBatchTransaction, INmeBatchTransactionEx {
	
	/**
	 * Private persistent transaction: it is passed to new instance and match proposal accessors,
	 * returned by getTransaction and disposed in dispose.
	 */
	private final INmePrivatePersistentTransaction trans;
    /**
     * Main transaction that supplies the record holders, the disposable holder, the record
     * coordinators, ids and the factory results.
     */
    private final NmeBatchTransaction owner;
    /**
     * Per-entity accessor caches; these HashMaps are not thread-safe and are only read or written
     * inside the synchronized getter methods.
     */
    private final Map<INmeInstanceEntity, NmeBatchInstanceAccessor> instAccessors = new HashMap<INmeInstanceEntity, NmeBatchInstanceAccessor>();
    private final Map<INmeMasterEntity, INmeBatchMasterAccessorBase> masterAccessors = new HashMap<INmeMasterEntity, INmeBatchMasterAccessorBase>();
    private final Map<INmeMatchProposalEntity, NmeBatchMatchProposalAccessor> matchProposalAccessors = new HashMap<INmeMatchProposalEntity, NmeBatchMatchProposalAccessor>();
    
    /**
     * Constructs new transaction
     * @param owner
     * @param trans underlying parallel transaction
     */
	public NmePrivateBatchTransaction(NmeBatchTransaction owner, INmePrivatePersistentTransaction trans) {
		this.owner = owner;
		this.trans = trans;	
	}
	
	@Override
    public synchronized INmeBatchInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {        
        
		// Returning the cached accessor means repeated calls for one entity on this subtransaction
		// share a single accessor.
		NmeBatchInstanceAccessor acc = instAccessors.get(entity);
		if (acc != null) {
			return acc;
		}

        // The owner's accessor supplies the main record holder; the cast expects an
        // NmeBatchRecordHolder, and any other type throws ClassCastException.
        INmeBatchInstanceAccessor mainAcc = owner.getInstanceAccessor(entity);
        @SuppressWarnings("unchecked")
		NmeBatchRecordHolder<INmeBatchInstanceRecord> mainHolder = (NmeBatchRecordHolder<INmeBatchInstanceRecord>) mainAcc.getRecordHolder();
        // The new accessor works through this subtransaction and the private persistent
        // transaction. Its records stay in the owner's holder through the wrapper, and its record
        // coordinator comes from the owner's transaction coordinator.
        acc = new NmeBatchInstanceAccessor(this, (NmeInstanceEntity) entity, trans, owner.getDisposableHolder(), 
        		new WrappingDataHolder<INmeBatchInstanceRecord>(mainHolder),
        		owner.getTransactionCoordinator().getRecordCoordinator(entity, owner));
        instAccessors.put(entity, acc);
        return acc;
    }

    @Override
    public synchronized INmeBatchMasterAccessor getMasterAccessor(INmeMasterEntity entity) throws NmeException {
    	// Synchronized on this subtransaction, like getInstanceAccessor.
        if (masterAccessors.containsKey(entity)) {
            return masterAccessors.get(entity);
        }
	
        // Only one thread at a time gets here, so callers always hold the same accessor instance
        // for one entity.
        INmeBatchMasterAccessor mainAcc = owner.getMasterAccessor(entity);
        @SuppressWarnings("unchecked")
		NmeBatchRecordHolder<INmeBatchMasterRecord> mainHolder = (NmeBatchRecordHolder<INmeBatchMasterRecord>) mainAcc.getRecordHolder();
		WrappingDataHolder<INmeBatchMasterRecord> privateHolder = new WrappingDataHolder<INmeBatchMasterRecord>(mainHolder);

        // Master accessors are created by the entity itself, which must be an
        // AbstractMasterEntity, with the same wrapped holder and owner coordinator as the other
        // accessor kinds.
        INmeBatchMasterAccessorBase acc = ((AbstractMasterEntity) entity).createPrivateBatchMasterAccessor(this, 
        		privateHolder,
        		owner.getTransactionCoordinator().getRecordCoordinator(entity, owner));


        masterAccessors.put(entity, acc);
        return acc;        
    }
    
    @Override
    public synchronized INmeBatchMatchProposalAccessor getMatchProposalAccessor(INmeMatchProposalEntity entity) throws NmeException {
        // This method is synchronized on this subtransaction, like getMasterAccessor, to guard the
        // match proposal cache.
        NmeBatchMatchProposalAccessor acc = matchProposalAccessors.get(entity);
        if (acc != null) {
            return acc;
        }
        // The steps match getInstanceAccessor: take the owner's holder, wrap it, build an accessor
        // on the private transaction and cache it.
        INmeBatchMatchProposalAccessor mainAcc = owner.getMatchProposalAccessor(entity);
        @SuppressWarnings("unchecked")
        NmeBatchRecordHolder<INmeBatchMatchProposalRecord> mainHolder = (NmeBatchRecordHolder<INmeBatchMatchProposalRecord>) mainAcc.getRecordHolder();
        acc = new NmeBatchMatchProposalAccessor(this, (NmeMatchProposalEntity) entity, trans, owner.getDisposableHolder(), 
                new WrappingDataHolder<INmeBatchMatchProposalRecord>(mainHolder),
                owner.getTransactionCoordinator().getRecordCoordinator(entity, owner));
        matchProposalAccessors.put(entity, acc);
        return acc;
    }

    @Override
	public void dispose() throws NmeException {
		// The private transaction is released before this object leaves the owner's list. The
		// owner's record holders stay untouched, because WrappingDataHolder.dispose does nothing.
		this.trans.dispose();
		this.owner.removeSubtransaction(this);
	}


	@Override
	public void applyChanges(INmeProgressReporter progressReporter, INmeTaskExecutionContext taskExecutionCtx) {
		// Applying changes, committing and rolling back belong to the owner only; every such call
		// on a subtransaction throws IllegalStateException.
		throw new IllegalStateException("cannot execute applyChanges on a subtransaction");
	}

	@Override
	public void applyChanges(List<INmeConsolidationAction> consolidationPlan, INmeProgressReporter progressReporter,
			INmeTaskExecutionContext taskExecutionCtx) {
		throw new IllegalStateException("cannot execute applyChanges on a subtransaction");
	}

	@Override
	public void commit(INmeProgressReporter progressReporter) {
		throw new IllegalStateException("cannot commit a subtransaction");
	}

	@Override
	public void commit(INmeProgressReporter progressReporter,
			INmeParallelStrategy.INmeTransactionCoordinator.INmeRestartRecordProcessorProvider rpProvider,
			INmeTaskExecutionContext taskExecutionCtx) {
		throw new IllegalStateException("cannot commit a subtransaction");
	}

	@Override
	public INmeDuplicateDetector<String> createDuplicateDetector() {
		// Locking the owner makes calls into it from several subtransactions run one at a time;
		// for example, two subtransactions calling nextId at the same time enter the owner one
		// after the other.
		synchronized (owner) {
			return owner.createDuplicateDetector();
		}
	}

	@Override
	public INmeDuplicateDetector<Long> createLongDuplicateDetector() {
		synchronized (owner) {
			return owner.createLongDuplicateDetector();
		}
	}

	@Override
	public <T> INmeHasher<T, Map<String, Object>> createGenericHasher(EntityColumnType keyType, Map<String, EntityColumnType> typeMap) {
		synchronized (owner) {
			return owner.createGenericHasher(keyType, typeMap);
		}
	}

	@Override
	public <K, V> INmeHasher<K, V> createGenericHasher(EntityColumnType keyType, EntityColumnType valueType) {
		synchronized (owner) {
			return owner.createGenericHasher(keyType, valueType);
		}
	}

	@Override
	public INmeRecordStorage<Map<String, Object>> createGenericStorage(Map<String, EntityColumnType> typeMap) {
		synchronized (owner) {
			return owner.createGenericStorage(typeMap);
		}
	}

	@Override
	public <T> INmeRecordStorage<T> createGenericStorage(ISerializer<T> serializer) {
		synchronized (owner) {
			return owner.createGenericStorage(serializer);
		}
	}

	@Override
	public <T> INmeRecordJoiner<T> createGenericJoiner(Class<T> keyClass, ISerializer<?>... serializers) {
		synchronized (owner) {
			return owner.createGenericJoiner(keyClass, serializers);
		}
	}

	@Override
	public INmeUniquer<Object> createGenericUniquer(EntityColumnType type) {
		synchronized (owner) {
			return owner.createGenericUniquer(type);
		}
	}

	@Override
	public INmeUniquer<Long> createLongUniquer() {
		synchronized (owner) {
			return owner.createLongUniquer();
		}
	}

	/**
	 * The new accessor is created by the owner, so it is a sibling of this subtransaction rather
	 * than nested in it.
	 */
	@Override
	public INmePrivateBatchTransaction createParallelAccessor() throws NmeException {
		synchronized (owner) {
			return owner.createParallelAccessor();
		}
	}

	@Override
	public INmeUniquer<String> createStringUniquer() {
		synchronized (owner) {
			return owner.createStringUniquer();
		}
	}

	@Override
	public Date getReferenceTimestamp() {
		synchronized (owner) {
			return owner.getReferenceTimestamp();
		}
	}

	@Override
	public long getTransactionId() {
		synchronized (owner) {
			return owner.getTransactionId();
		}
	}

	@Override
	public boolean isReadOnly() {
		synchronized (owner) {
			return owner.isReadOnly();
		}
	}

	@Override
	public long nextId() throws NmeException {
		synchronized (owner) {
			return owner.nextId();
		}
	}

	@Override
	public long nextId(INmeIdSequence idSequence) throws NmeException {
		synchronized (owner) {
			return owner.nextId(idSequence);
		}
	}

	@Override
	public void rollback() {
		// cannot rollback a subtransaction
		throw new IllegalStateException("Cannot rollback subtransaction");
	}

	@Override
	public boolean supportsParallelExecution() {
		// Always true, because a subtransaction exists to be used next to other subtransactions of
		// the same owner.
		return true;
	}

    /**
     * Data holder implementation wrapping an existing holder, adding nothing.
     */
	public static class WrappingDataHolder<T> implements INmeExtRecordHolder<T> {
		
		/**
		 * The owner's shared holder; reads, writes, counts and active id lists are all passed
		 * straight to it.
		 */
		private final INmeExtRecordHolder<T> delegate;

		public WrappingDataHolder(INmeExtRecordHolder<T> delegate) {
			super();
			this.delegate = delegate;
		}

		/**
		 * The delegate is not disposed here, so disposing a private accessor's holder leaves the
		 * owner's shared records in place.
		 */
		@Override
		public void dispose() {
			// nothing to do here
		}

		@Override
		public INmeIdSet.INmeIdSetQuery<Long> getActiveIdList() throws NmeException {
			return delegate.getActiveIdList();
		}

		@Override
		public long getRecordCount() {
			return delegate.getRecordCount();
		}

		@Override
		public Iterable<T> openReader() throws NmeException {
			return delegate.openReader();
		}

		@Override
		public INmeRecordHolder.INmeRecordWriter<T> openWriter() throws NmeException {
			return delegate.openWriter();
		}		
	}

	@Override
	public DisposableHolder getDisposableHolder() {
		// Disposables registered by the private accessors go into the owner's holder, so they live
		// as long as the owner's holder does.
		return owner.getDisposableHolder();
	}
	
	@Override
	public INmePersistentTransaction getTransaction() {
		return trans;
	}

	@Override
	public String getDebugInfo() {
		// The read-only flag comes from the owner, while the transaction details come from the
		// private persistent transaction.
		return "BatchTransaction(readOnly=" + owner.isReadOnly() + ", trans=" + trans.getDebugInfo() + ")";
	}	
	
}
