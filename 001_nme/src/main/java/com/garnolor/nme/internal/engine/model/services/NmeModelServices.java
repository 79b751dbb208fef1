/*
 * Builds preview requests that run a list of consolidation actions inside a batch transaction of
 * their own and then report the resulting instance and master record changes as events. A request
 * is used in a set order: it is created, which opens the transaction; `execute` applies the
 * actions; `getOutputInstances` and `getOutputMasters` read what the transaction now holds; and
 * `dispose` rolls everything back. Each `execute` builds a fresh preview context carrying the
 * transaction id and the caller's identity. Only the data model is handed down to the preview
 * service and its requests.
 */
package com.garnolor.nme.internal.engine.model.services;

import com.garnolor.dqc.commons.security.IIdentity;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.batch.NmeBatchPersistenceAccessMode;
import com.garnolor.nme.core.events.INmeInstanceRecordEvent;
import com.garnolor.nme.core.events.INmeMasterRecordEvent;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeModelServices;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.RecordChangeType;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.internal.engine.event.NmeInstanceRecordEvent;
import com.garnolor.nme.internal.engine.event.NmeMasterRecordEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NmeModelServices implements INmeModelServices {

	private final INmePersistenceLayer persistence;
	private final INmeDataModel model;
	private final INmeSecurity security;

	public NmeModelServices(INmePersistenceLayer persistence, INmeSecurity security, INmeDataModel model) {
		this.persistence = persistence;
		this.security = security;
		this.model = model;
	}

	/**
	 * Each call returns a new service, but every service, and every request it makes, shares this
	 * one model.
	 */
	@Override
	public INmePreviewService createPreviewService() {
		return new NmePreviewService(model);
	}

	private static class NmePreviewService implements INmePreviewService {

		private final INmeDataModel model;

		public NmePreviewService(INmeDataModel model) {
			this.model = model;
		}

		@Override
		public INmePreviewRequest createRequest(IIdentity identity) throws NmeException {
			return new NmePreviewRequest(model, identity);
		}

		@Override
		public INmePreviewRequest createRequest(IIdentity identity, List<INmeConsolidationAction> consolidationActions) throws NmeException {
			return new NmePreviewRequest(model, identity, consolidationActions);
		}

	}

	/**
	 * Each request owns exactly one batch transaction, so `dispose` must be called to roll it back
	 * once the outputs have been read.
	 */
	private static class NmePreviewRequest implements INmePreviewRequest {

		private final INmeBatchTransaction transaction;
		private final IIdentity identity;
		private final List<INmeConsolidationAction> consolidationActions;

		public NmePreviewRequest(INmeDataModel model, IIdentity identity) throws NmeException {
			// With no actions given, the request runs the model's own consolidation plan.
			this(model, identity, model.getConsolidationPlan());
		}

		public NmePreviewRequest(INmeDataModel model, IIdentity identity, List<INmeConsolidationAction> consolidationActions) throws NmeException {
			// The transaction is opened here rather than in `execute`, so a request that is never
			// executed still holds it until `dispose`.
			this.transaction = model.createBatchTransaction(true);
			this.identity = identity;
			this.consolidationActions = consolidationActions;
		}

		@Override
		public INmeBatchTransaction getTransaction() {
			return transaction;
		}

		@Override
		public void execute() throws NmeException {
			// A new context per call, so properties set during one run do not carry over to the
			// next.
			INmeTaskExecutionContext ctx = new NmePreviewTaskExecutionContext(identity);
			// The transaction id is stored as a decimal string under "transactionId"; it is the
			// only property set before the actions run.
			ctx.setPropperty("transactionId", Long.toString(transaction.getTransactionId()));
			transaction.applyChanges(consolidationActions, INmeProgressReporter.DUMMY, ctx);
		}

		@Override
		public void dispose() {
			// The rollback discards whatever `execute` applied, and any failure is printed and
			// swallowed so it does not propagate out of `dispose`.
			try {
				transaction.rollback();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		@Override
		public Collection<INmeInstanceRecordEvent> getOutputInstances(INmeInstanceEntity type) throws NmeException {
			ArrayList<INmeInstanceRecordEvent> ret = new ArrayList<>();
			for (INmeBatchInstanceRecord rec : transaction.getInstanceAccessor(type).getRecordHolder().openReader()) {
				RecordChangeType chg = rec.getChangeType();
				NmeInstanceRecordEvent event = NmeInstanceRecordEvent.create(rec, chg);
				if (event != null) {
					ret.add(event);
				}
			}
			return ret;
		}

		@Override
		public Collection<INmeMasterRecordEvent> getOutputMasters(INmeMasterEntity type) throws NmeException {
			ArrayList<INmeMasterRecordEvent> ret = new ArrayList<>();
			for (INmeBatchMasterRecord rec : transaction.getMasterAccessor(type).getRecordHolder().openReader()) {
				RecordChangeType chg = rec.getChangeType();
				NmeMasterRecordEvent event = NmeMasterRecordEvent.create(rec, chg);
				if (event != null) {
					ret.add(event);
				}
			}
			return ret;
		}

	}

	/**
	 * Context for preview runs, with fixed values: id -1, type "preview", full persistence access
	 * and no-match mode off.
	 */
	public static class NmePreviewTaskExecutionContext implements INmeTaskExecutionContext {

		private final Map<String, String> properties = new HashMap<>();
		private final IIdentity identity;

		public NmePreviewTaskExecutionContext(IIdentity identity) {
			this.identity = identity;
		}

		@Override
		public void setPropperty(String name, String value) {
			properties.put(name, value);
		}

		@Override
		public void storeData(byte[] data) {
		}

		@Override
		public Map<String, String> getProperties() {
			// Returns a read-only view, so later `setPropperty` calls show through it and callers
			// cannot add entries themselves.
			return Collections.unmodifiableMap(properties);
		}

		public IIdentity getIdentity() {
			return identity;
		}

		public String getTypeId() {
			return "preview";
		}

		@Override
		public long getId() {
			return -1;
		}

		@Override
		public NmeBatchPersistenceAccessMode getPersistenceAccessMode() {
			return NmeBatchPersistenceAccessMode.FULL_ACCESS;
		}

		public boolean isNoMatchMode() {
			return false;
		}

		@Override
		public boolean preserveMetadataColumns() {
			return false;
		}

	}

}
