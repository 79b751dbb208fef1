/*
 * Wraps another history read transaction and applies the read restrictions that the security
 * returns for the requested entity before any record reaches the caller. Each find method asks the
 * security for a read session on the entity's underlying entity. On full access it passes the call
 * through unchanged. Otherwise it adds the record restrictions to the caller's search parameters
 * before calling the delegate, and, unless every column is allowed, wraps the delegate's iterable
 * so that each record is replaced by a view that hides the disallowed column values. Commit and
 * rollback go straight to the delegate, and disposing a wrapping iterable disposes the delegate's
 * iterable.
 */
package com.garnolor.nme.history.model.trans;

import com.garnolor.dqc.commons.iterator.AbstractLazyIterator;
import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeOriginId;
import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.core.persistence.INmeSearchParameter;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryInstanceRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterEntity;
import com.garnolor.nme.core.plugin.history.INmeHistoryMasterRecord;
import com.garnolor.nme.core.plugin.history.INmeHistoryReadTransaction;
import com.garnolor.nme.core.security.INmeSecurity;
import com.garnolor.nme.core.security.INmeSecurity.INmeSecurityReadSession;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.INmeServiceRequestInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * Secured History read transaction.
 */
public class NmeHistorySecuredReadTransaction implements INmeHistoryReadTransaction {
	/** Has to exist. */
	private final INmeHistoryReadTransaction delegate;

	/** Has to exist. */
	private final INmeSecurity security;

	/** Request info passed to the security. */
	private final INmeServiceRequestInfo requestInfo;

	/**
	 * Constructor.
	 * 
	 * @param delegate Delegate. Has to exist.
	 * @param security Security. Has to exist.
	 * @param requestInfo Request info.
	 */
	public NmeHistorySecuredReadTransaction(INmeHistoryReadTransaction delegate, INmeSecurity security, INmeServiceRequestInfo requestInfo) {
		super();
		this.delegate = delegate;
		this.security = security;
		this.requestInfo = requestInfo;
	}

	@Override
	public void commit() throws NmeException {
		delegate.commit();
	}

	@Override
	public void rollback() throws NmeException {
		delegate.rollback();
	}

	/**
	 * The security is consulted on every call, so a restriction change affects the next query
	 * without rebuilding this transaction.
	 */
	@Override
	public INmeDisposableIterable<INmeHistoryInstanceRecord> findInstanceRecords(INmeHistoryInstanceEntity entity, NmeSearchParameters search, ExpectedDataSize dataSize) throws NmeException {
		// look at the data ACL
		INmeSecurityReadSession securitySession = security.actionReadEntity(requestInfo, entity.getEntity());
		INmeSecurityReadRestrictions restrictions = securitySession.getRestrictions();
		// This is an identity comparison with the shared FULL_ACCESS constant. Only that exact
		// object skips filtering; any other restrictions object goes through the path below, even
		// one that grants everything.
		if(restrictions == INmeSecurityReadRestrictions.FULL_ACCESS) {
			return delegate.findInstanceRecords(entity, search, dataSize);
		} else {
			// record restrictions
			for(INmeSearchParameter rr : restrictions.getRecordRestrictions()) {
				// The restrictions are added to the caller's own search object, not to a copy, so
				// they remain in it after this call returns. They must be added before the
				// delegate runs the query so that the stored rows themselves are filtered.
				search.addParameter(rr);
			}
			INmeDisposableIterable<INmeHistoryInstanceRecord> iterable = delegate.findInstanceRecords(entity, search, dataSize);
			// This is also an identity check, against the ALL_COLUMNS constant. When it holds, the
			// delegate's records are returned as they are, with only the row filter applied.
			if(restrictions.getColumns() == INmeSecurityReadRestrictions.ALL_COLUMNS) {
				return iterable;
			} else {
				// The anonymous subclass supplies convert, so every record pulled from the
				// delegate is replaced by a view limited to the allowed column set.
				return new TheSecuredIterable<INmeHistoryInstanceRecord>(iterable, restrictions.getColumns()) {
					@Override
					protected INmeHistoryInstanceRecord convert(INmeHistoryInstanceRecord record, Set<String> columns) {
						// transform to secured
						return new NmeHistorySecuredInstanceRecord(record, columns);
					}
				};
			}
		}
	}

	/**
	 * This follows the same steps as the data-size variant. Offset, count and order go to the
	 * delegate together with the already restricted search, so the delegate pages over the
	 * filtered query.
	 */
	@Override
	public INmeDisposableIterable<INmeHistoryInstanceRecord> findInstanceRecords(INmeHistoryInstanceEntity entity, NmeSearchParameters search, long offset, int count,
			NmeOrderDefinition orderBy) throws NmeException {
		// look at the data ACL
		INmeSecurityReadSession securitySession = security.actionReadEntity(requestInfo, entity.getEntity());
		INmeSecurityReadRestrictions restrictions = securitySession.getRestrictions();
		if(restrictions == INmeSecurityReadRestrictions.FULL_ACCESS) {
			return delegate.findInstanceRecords(entity, search, offset, count, orderBy);
		} else {
			// record restrictions
			for(INmeSearchParameter rr : restrictions.getRecordRestrictions()) {
				search.addParameter(rr);
			}
			INmeDisposableIterable<INmeHistoryInstanceRecord> iterable = delegate.findInstanceRecords(entity, search, offset, count, orderBy);
			if(restrictions.getColumns() == INmeSecurityReadRestrictions.ALL_COLUMNS) {
				return iterable;
			} else {
				return new TheSecuredIterable<INmeHistoryInstanceRecord>(iterable, restrictions.getColumns()) {
					@Override
					protected INmeHistoryInstanceRecord convert(INmeHistoryInstanceRecord record, Set<String> columns) {
						// transform to secured
						return new NmeHistorySecuredInstanceRecord(record, columns);
					}
				};
			}
		}
	}

	/**
	 * This mirrors the instance-record lookup for master entities and wraps records in the
	 * master-record view instead.
	 */
	@Override
	public INmeDisposableIterable<INmeHistoryMasterRecord> findMasterRecords(INmeHistoryMasterEntity entity, NmeSearchParameters search, ExpectedDataSize dataSize) throws NmeException {
		// look at the data ACL
		INmeSecurityReadSession securitySession = security.actionReadEntity(requestInfo, entity.getEntity());
		INmeSecurityReadRestrictions restrictions = securitySession.getRestrictions();
		if(restrictions == INmeSecurityReadRestrictions.FULL_ACCESS) {
			return delegate.findMasterRecords(entity, search, dataSize);
		} else {
			// record restrictions
			for(INmeSearchParameter rr : restrictions.getRecordRestrictions()) {
				search.addParameter(rr);
			}
			INmeDisposableIterable<INmeHistoryMasterRecord> iterable = delegate.findMasterRecords(entity, search, dataSize);
			if(restrictions.getColumns() == INmeSecurityReadRestrictions.ALL_COLUMNS) {
				return iterable;
			} else {
				return new TheSecuredIterable<INmeHistoryMasterRecord>(iterable, restrictions.getColumns()) {
					@Override
					protected INmeHistoryMasterRecord convert(INmeHistoryMasterRecord record, Set<String> columns) {
						// transform to secured
						return new NmeHistorySecuredMasterRecord(record, columns);
					}
				};
			}
		}
	}

	/**
	 * This is the paged master-record variant. The restrictions are added before offset, count and
	 * order are handed to the delegate.
	 */
	@Override
	public INmeDisposableIterable<INmeHistoryMasterRecord> findMasterRecords(INmeHistoryMasterEntity entity, NmeSearchParameters search, long offset, int count,
			NmeOrderDefinition orderBy) throws NmeException {
		// look at the data ACL
		INmeSecurityReadSession securitySession = security.actionReadEntity(requestInfo, entity.getEntity());
		INmeSecurityReadRestrictions restrictions = securitySession.getRestrictions();
		if(restrictions == INmeSecurityReadRestrictions.FULL_ACCESS) {
			return delegate.findMasterRecords(entity, search, offset, count, orderBy);
		} else {
			// record restrictions
			for(INmeSearchParameter rr : restrictions.getRecordRestrictions()) {
				search.addParameter(rr);
			}
			INmeDisposableIterable<INmeHistoryMasterRecord> iterable = delegate.findMasterRecords(entity, search, offset, count, orderBy);
			if(restrictions.getColumns() == INmeSecurityReadRestrictions.ALL_COLUMNS) {
				return iterable;
			} else {
				return new TheSecuredIterable<INmeHistoryMasterRecord>(iterable, restrictions.getColumns()) {
					@Override
					protected INmeHistoryMasterRecord convert(INmeHistoryMasterRecord record, Set<String> columns) {
						// transform to secured
						return new NmeHistorySecuredMasterRecord(record, columns);
					}
				};
			}
		}
	}

	/*
	 * Inner classes
	 */

	/**
	 * Secured iterable.
	 * 
	 * @param <T> Type of record.
	 */
	private static abstract class TheSecuredIterable<T> implements INmeDisposableIterable<T> {
		/** Has to exist. */
		private final INmeDisposableIterable<T> delegate;

		/** Has to exist. */
		private final Set<String> columns;

		/**
		 * Constructor.
		 * 
		 * @param delegate Delegate. Has to exist.
		 * @param columns Columns. Has to exist.
		 */
		public TheSecuredIterable(INmeDisposableIterable<T> delegate, Set<String> columns) {
			super();
			this.delegate = delegate;
			this.columns = columns;
		}

		/**
		 * Wraps the input record in a new record type secured.
		 * 
		 * @param record Record. Has to exist.
		 * @param columns Columns with the read access. Has to exist.
		 * @return Secured record. It has to exist (can not be <code>null</code>).
		 */
		protected abstract T convert(T record, Set<String> columns);

		/**
		 * Each call opens a fresh iterator on the delegate, so several iterations read the
		 * delegate again rather than sharing one cursor.
		 */
		@Override
		public Iterator<T> iterator() {
			final Iterator<T> iterator = delegate.iterator();
			return new AbstractLazyIterator<T>() {
				@Override
				protected T loadNextElement() {
					// Records are converted one at a time as they are pulled. When the delegate
					// runs out, null is returned, and this is why convert is documented as never
					// returning null.
					if(iterator.hasNext()) {
						return convert(iterator.next(), columns);
					} else {
						return null;
					}
				}
			};
		}

		/**
		 * The wrapper holds no resources of its own, so disposing it only disposes the delegate's
		 * iterable.
		 */
		@Override
		public void dispose() throws NmeException {
			delegate.dispose();
		}
	}

	/**
	 * Secured instance record.
	 */
	private static class NmeHistorySecuredInstanceRecord implements INmeHistoryInstanceRecord {
		/** Has to exist. */
		private final INmeHistoryInstanceRecord delegate;

		/** Has to exist. */
		private final Set<String> columns;

		/**
		 * Constructor.
		 * 
		 * @param delegate Delegate. Has to exist.
		 * @param columns Columns with reading rights. Has to exist.
		 */
		public NmeHistorySecuredInstanceRecord(INmeHistoryInstanceRecord delegate, Set<String> columns) {
			super();
			this.delegate = delegate;
			this.columns = columns;
		}

		/**
		 * Metadata such as id, validity dates, active flag, origin and source timestamp passes
		 * through unfiltered. Only getValue consults the allowed column set.
		 */
		@Override
		public long getId() {
			return delegate.getId();
		}

		@Override
		public Date getValidFrom() {
			return delegate.getValidFrom();
		}

		@Override
		public Date getValidTo() {
			return delegate.getValidTo();
		}

		@Override
		public boolean isActive() {
			return delegate.isActive();
		}

		@Override
		public INmeOriginId getOrigin() {
			return delegate.getOrigin();
		}

		@Override
		public Date getSourceTimestamp() {
			return delegate.getSourceTimestamp();
		}

		@Override
		public Object getValue(String name) {
			// A name outside the allowed set reads as null, so a hidden column looks the same as
			// an empty one. For example, with columns {"name"}, getValue("salary") returns null
			// while getValue("name") returns the stored value.
			if(columns.contains(name)) {
				return delegate.getValue(name);
			} else {
				return null;
			}
		}
	}

	/**
	 * Secured master record.
	 */
	private static class NmeHistorySecuredMasterRecord implements INmeHistoryMasterRecord {
		/** Has to exist. */
		private final INmeHistoryMasterRecord delegate;

		/** Has to exist. */
		private final Set<String> columns;

		/**
		 * Constructor.
		 * 
		 * @param delegate Delegate. Has to exist.
		 * @param columns Columns with reading rights. Has to exist.
		 */
		public NmeHistorySecuredMasterRecord(INmeHistoryMasterRecord delegate, Set<String> columns) {
			super();
			this.delegate = delegate;
			this.columns = columns;
		}

		/**
		 * As in the instance view, id, validity and active flag are not restricted. Only attribute
		 * values go through the column check.
		 */
		@Override
		public long getId() {
			return delegate.getId();
		}

		@Override
		public Date getValidFrom() {
			return delegate.getValidFrom();
		}

		@Override
		public Date getValidTo() {
			return delegate.getValidTo();
		}

		@Override
		public boolean isActive() {
			return delegate.isActive();
		}

		@Override
		public Object getValue(String name) {
			// Column names are matched exactly against the set, so a name that differs only in
			// case from an allowed column also reads as null.
			if(columns.contains(name)) {
				return delegate.getValue(name);
			} else {
				return null;
			}
		}

	}
}
