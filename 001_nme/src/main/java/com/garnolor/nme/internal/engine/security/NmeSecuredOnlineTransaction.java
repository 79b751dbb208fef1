/*
 * Wraps an online transaction so that the instance and master accessors it hands out are
 * security-filtered. Each accessor is built at most once per entity and cached for the life of
 * this object. A read session is obtained from the security service on first use of each entity.
 * Match-proposal and dataset accessors, attributes, close and temporary-record handling go
 * straight to the delegate.
 */
package com.garnolor.nme.internal.engine.security;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDatasetEntity;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.trans.INmeInstanceAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMatchProposalAccessor;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.persistence.INmeDatasetAccessor;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;
import com.garnolor.nme.internal.engine.model.trans.NmePersistentMasterAccessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeSecuredOnlineTransaction implements INmeOnlineTransaction {

	/**
	 * Caches keyed by entity object, so a repeated request for the same entity returns the same
	 * accessor without asking security again.
	 */
	private final Map<INmeInstanceEntity, INmeInstanceAccessor> instAccessors = new HashMap<>(); 
	private final Map<INmeMasterEntity, INmeMasterAccessor> masAccessors = new HashMap<>(); 
	
	private final INmePersistentTransaction trans;

	private final INmeOnlineTransaction delegate;

	private final INmeSecurity security;

	private final INmeServiceRequestInfo requestInfo;
	
	public NmeSecuredOnlineTransaction(INmeOnlineTransaction delegate, INmeSecurity security, INmeServiceRequestInfo requestInfo) {
		// The persistence transaction is captured once when this object is constructed.
		this.trans = delegate.getPersistenceTransaction();
		this.delegate = delegate;
		this.security = security;
		this.requestInfo = requestInfo;
	}

	@Override
	public INmeInstanceAccessor getInstanceAccessor(INmeInstanceEntity entity) throws NmeException {
		INmeInstanceAccessor acc = instAccessors.get(entity);
		if (acc != null) {
			return acc;
		}

		acc = delegate.getInstanceAccessor(entity);

		// The read session is requested only on a cache miss, so security is consulted once per
		// entity.
		INmeSecurity.INmeSecurityReadSession readSession = security.actionReadEntity(requestInfo, entity);
		// Passes this transaction rather than the delegate, so the secured accessor is tied to the
		// secured transaction.
		acc = new NmeSecuredInstanceAccessor(entity, this, acc, readSession);

		instAccessors.put(entity, acc);

		return acc;
	}

	@Override
	public INmeMasterAccessor getMasterAccessor(INmeMasterEntity entity) throws NmeException {
		INmeMasterAccessor acc = masAccessors.get(entity);
		if (acc != null) {
			return acc;
		}

		acc = delegate.getMasterAccessor(entity);
		
		// Only persistent master accessors are wrapped; any other accessor is cached and returned
		// exactly as the delegate gave it.
		if (acc instanceof NmePersistentMasterAccessor) {			
			INmeSecurity.INmeSecurityReadSession readSession = security.actionReadEntity(requestInfo, entity);			
			acc = new NmeSecuredPersistentMasterAccessor(acc, entity, this, readSession );
		}
		
		// Caches the accessor whether or not it was wrapped, so later calls skip both the delegate
		// and security.
		masAccessors.put(entity, acc);
		return acc;
	}

	@Override
	public INmeMatchProposalAccessor getMatchProposalAccessor(INmeMatchProposalEntity entity) throws NmeException {
		// Match-proposal and dataset accessors are not wrapped and not cached.
		return delegate.getMatchProposalAccessor(entity);
	}

	@Override
	public INmeDatasetAccessor getDatasetAccessor(INmeDatasetEntity dataset) throws NmeException {
		return delegate.getDatasetAccessor(dataset);
	}

	@Override
	public <T> void setAttribute(Class<T> cls, String id, T val) {
		delegate.setAttribute(cls, id, val);
	}

	@Override
	public <T> T getAttribute(Class<T> cls, String id) {
		return delegate.getAttribute(cls, id);
	}

	@Override
	public void close() {
		// Closes the delegate only; the accessor caches are left as they are.
		delegate.close();
	}

	@Override
	public INmePersistentTransaction getPersistenceTransaction() {
		return delegate.getPersistenceTransaction();
	}

	@Override
	public void enrichTemporaryRecords(List<INmeConsolidationAction> identifyPlan) throws NmeException {
		delegate.enrichTemporaryRecords(identifyPlan);
	}

	@Override
	public void clearTemporaryRecords() {
		delegate.clearTemporaryRecords();
	}
	
}
