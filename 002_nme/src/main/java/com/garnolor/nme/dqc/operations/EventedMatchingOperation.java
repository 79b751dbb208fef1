/*
 * Wraps another matching operation so that optional SQL scripts run against a named data source
 * before and after the wrapped batch action. createAction checks the delegate and the data source
 * name, resolves the data source through the IDatabaseSupport component, and wraps the delegate's
 * own action in the inner Action class. At execution time Action skips all work when the instance
 * entity holds no records. Otherwise it runs beforeRun, then the delegated action, then afterRun,
 * in that order. getMatchings and all other action queries go straight to the delegate.
 */
package com.garnolor.nme.dqc.operations;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.sql.ISqlStatement;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.exec.INmeTaskExecutionContext;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.util.NmeConfigUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

/**
 * Wrapper for matching plan operation. It executes some SQL statements before and after the delegate operation.
 */
public class EventedMatchingOperation implements INmeMatchingOperation {
	/**
	 * Name of the data source. It is resolved through IDatabaseSupport when createAction runs, not
	 * when it is set.
	 */
	private String dataSource;
	/**
	 * SQL run before the delegate, with null meaning nothing runs. A script containing :tid gets
	 * the batch transaction id bound to that parameter, and afterRun follows the same rules.
	 */
	private String beforeRun;
	private String afterRun;
	/**
	 * Matching operation whose action is wrapped. getMatchings dereferences it without a check, so
	 * it must be set before that call as well as before createAction.
	 */
	private INmeMatchingOperation delegate;

	@Override
	public INmeConsolidationAction createAction(INmeInstanceEntity type, INmeConfigContext ctx) throws NmeException {
		NmeConfigUtil.assertNotNull(delegate, "No operation delegate was specified.", ctx);
		NmeConfigUtil.assertNotNull(dataSource, "No dataSource was specified.", ctx);
		
		final IDatabaseSupport dbSupport = ctx.getComponentService(IDatabaseSupport.class);
		AssertUtil.assertNotNull(dbSupport, "Unable to retrieve database support component.");
		
		// The data source is resolved once here and is then used by both scripts on every
		// execution of the returned action.
		final IDataSource ds = dbSupport.getDataSourceByName(dataSource);
		NmeConfigUtil.assertNotNull(ds, "Data source '" + dataSource + "' not found.", ctx);
		
		return new Action(delegate.createAction(type, ctx), ds, type);
	}
	

	/**
	 * Overload for master entities, which always throws UnsupportedOperationException.
	 */
	public INmeConsolidationAction createAction(INmeMasterEntity entity, INmeConfigContext ctx) {
		throw new UnsupportedOperationException(getClass().getName() + " is not yet supported.");
	}

	@Override
	public INmeMatchingColumns[] getMatchings() {
		return delegate.getMatchings();
	}

	private class Action implements INmeConsolidationAction {
		private final INmeConsolidationAction action;
		private final IDataSource ds;
		private final INmeInstanceEntity type;

		public Action(INmeConsolidationAction action, IDataSource ds, INmeInstanceEntity type) {
			this.action = action;
			this.ds = ds;
			this.type = type;
		}

		@Override
		public void execute(final INmeBatchTransaction trans, final INmeProgressReporter progress,
				final INmeTaskExecutionContext taskExecutionCtx) throws NmeException {
			final INmeBatchInstanceAccessor acc = trans.getInstanceAccessor(type);
			final long initCount = acc.getRecordHolder().getRecordCount();
			// A record count of zero ends the run with the progress detail SKIPPED, so neither
			// script nor the delegate runs for an empty entity.
			if (initCount == 0) {
				progress.setDetail("SKIPPED");
				return;
			}
			
			// The before script finishes on its own connection before the delegate starts. If the
			// script or the delegate throws, the later steps, including afterRun, do not run.
			maybeExecute(beforeRun, trans);

			action.execute(trans, progress, taskExecutionCtx);
			
			maybeExecute(afterRun, trans);
		}
		
		private void maybeExecute(String script, final INmeBatchTransaction trans) throws NmeException {
			if (script == null) {
				return;
			}

			try {
				// Each script takes its own connection from getNonTransactionalConnection, and the
				// outer finally closes it whether or not the script fails.
				final IConnection conn = ds.getNonTransactionalConnection();
				try {
					// This is a plain substring test, so any occurrence of :tid, as in "DELETE
					// FROM t WHERE tid = :tid", selects the prepared-statement path. Text without
					// it runs as a single update.
					if (script.indexOf(":tid") < 0) {
						conn.executeUpdate(script);
					} else {
						final ISqlStatement st = conn.createSqlStatement(script);
						try {
							st.setLong("tid", trans.getTransactionId());
							st.execute();
						} finally {
							st.close();
						}
					}
				} finally {
					conn.safeClose();
				}
			} catch (SQLException e) {
				// An SQLException from the connection, the statement or its execution is rethrown
				// wrapped in NmeException.
				throw new NmeException(e);
			}
		}

		@Override
		public void executeReadOnlyOnline(INmeOnlineTransaction trans) throws NmeException {
			action.executeReadOnlyOnline(trans);
		}

		@Override
		public Set<String> getProvidedActions() {
			return action.getProvidedActions();
		}

		@Override
		public Set<String> getRequiredActions() {
			return action.getRequiredActions();
		}

		@Override
		public Collection<INmeEntityBase> getReadEntities() {
			return action.getReadEntities();
		}

		@Override
		public Collection<INmeEntityBase> getWrittenEntities() {
			return action.getWrittenEntities();
		}

		@Override
		public NmeRestartColumnPair[] getRestartColumns() {
			return action.getRestartColumns();
		}

		@Override
		public String toString() {
			// Wraps the delegate's text so logs show that this action carries the scripts.
			return "Evented(" + action.toString() + ")";
		}
		
	} // class Action

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getBeforeRun() {
		return beforeRun;
	}

	public void setBeforeRun(String beforeRun) {
		this.beforeRun = beforeRun;
	}

	public String getAfterRun() {
		return afterRun;
	}

	public void setAfterRun(String afterRun) {
		this.afterRun = afterRun;
	}

	public INmeMatchingOperation getDelegate() {
		return delegate;
	}

	public void setDelegate(INmeMatchingOperation delegate) {
		this.delegate = delegate;
	}

}
