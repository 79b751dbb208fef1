/*
 * Keeps a PlanExecutorPool for one plan file usable across file-system reloads. The constructor
 * builds the first pool on a handle from the versioned file-system service, or on a fixed handle
 * over the context's IFileSystem when there is no such service. It then registers itself for
 * disposal with the context and, when the service exists, subscribes a listener. On a refresh, the
 * listener's prepare builds a complete new pool on a fresh handle. The returned participant swaps
 * that pool and handle in during perform, and in dispose it releases whichever pair lost out.
 */
package com.garnolor.nme.internal.dqc.pool;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.server.interfaces.services.FileSystemMessages;
import com.garnolor.dqc.server.services.refreshfs.IRefreshFileSystemListener;
import com.garnolor.dqc.server.services.refreshfs.IRefreshFileSystemParticipant;
import com.garnolor.dqc.server.services.refreshfs.IVersionedFileSystemService;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandle;
import com.garnolor.dqc.server.services.refreshfs.IVfsHandleProvider;
import com.garnolor.dqc.server.services.refreshfs.RefreshFileSystemException;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.internal.dqc.IPlanRunner;
import com.garnolor.nme.internal.dqc.IPlanRunnerProvider;
import com.garnolor.nme.internal.dqc.PrivateConfigContext;

/**
 * Pool of plan executors which listens to versioned filesystem, when FS is reloaded, it reloads plan and recreates pool of executors
 */
public class ReloadablePlanPool implements IDisposableHandler, IPlanRunnerProvider {
	private final IVersionedFileSystemService vfsService;
	private final INmeConfigContext ctx;
	private final String planFileName;
	private final int parallelism;
	private final boolean mustBeSimple;
	private final ILogger logger;

	private final IRefreshFileSystemListener vfsListener = new PlanVfsListener();
	/**
	 * Volatile so that getRunner sees a pool swapped in by a reload without taking the owner's
	 * lock.
	 */
	private volatile PlanExecutorPool executorPool;
	/**
	 * The handle backing executorPool; it is replaced together with the pool on reload.
	 */
	private IVfsHandle currentHandle;

	public ReloadablePlanPool(String planFileName, INmeConfigContext ctx) throws NmeConfigException {
		this(planFileName, ctx, 1, false);
	}

	public ReloadablePlanPool(String planFileName, INmeConfigContext ctx, int parallelism) throws NmeConfigException {
		this(planFileName, ctx, parallelism, false);
	}


	public ReloadablePlanPool(String planFileName, INmeConfigContext ctx, boolean mustBeSimple) throws NmeConfigException {
		this(planFileName, ctx, 1, mustBeSimple);
	}

	/**
	 * Create pool of runners
	 * @param planFileName plan file name to load
	 * @param ctx plan config context
	 * @param parallelism parallelism for each executor
	 * @param mustBeSimple if true, plan must have exactly one input and one output step
	 */
	public ReloadablePlanPool(String planFileName, INmeConfigContext ctx, int parallelism, boolean mustBeSimple) throws NmeConfigException {
		this.planFileName = planFileName;
		this.parallelism = parallelism;
		this.mustBeSimple = mustBeSimple;

		vfsService = ctx.getComponentService(IVersionedFileSystemService.class);
		this.ctx = ctx;
		this.logger = ctx.getLogger();
		IVfsHandle fsHandle;
		if(vfsService != null)
			fsHandle = vfsService.createFsHandle();
		else
			fsHandle = new IVfsHandle.FixedFsHandle(ctx.getComponentService(IFileSystem.class));
		// The handle is stored only once the pool is built; on failure createExecutorPool has
		// already disposed it.
		executorPool = createExecutorPool(planFileName, ctx, fsHandle, mustBeSimple);
		currentHandle = fsHandle;
		ctx.addDisposableHandler(this);
		if(vfsService != null) {
			vfsService.addListener(vfsListener);
		}
	}
	/**
	 * Builds a pool whose plan sees fs as its IFileSystem through a private child context, then
	 * borrows and returns one runner to check the plan's shape. On any failure it disposes both
	 * the partial pool and fs, so the caller owns fs only on success.
	 */
	private PlanExecutorPool createExecutorPool(String planFileName, INmeConfigContext ctx, IVfsHandle fs, boolean mustBeSimple) throws NmeConfigException {
		PrivateConfigContext pcc = new PrivateConfigContext(ctx);
		pcc.addLocalComponentService(IFileSystem.class, fs.getFileSystem());
		ctx = pcc;
		PlanExecutorPool ex = null;
		boolean ok = false;
		try {
			ex = new PlanExecutorPool(this.planFileName, ctx, parallelism);
			IPlanRunner runner = null;
			try {
				runner = ex.getRunner();
				NmeConfigUtil.assertTrue(mustBeSimple ? runner.isSimple() : true, "Plan '"+planFileName + "' must have one input and one output", ctx);
			} finally {
				// The probe runner is disposed even when the assertion throws, before the pool
				// itself is torn down.
				if(runner != null)
					runner.dispose();
			}
			ok = true;
		} finally {
			try {
				if(!ok){
					if(ex != null)
						ex.dispose();
					fs.dispose();
				}
			} catch (Throwable e) {
				logger.fatal("Error while disposing "+ex, e);
			}
		}
		return ex;
	}

	@Override
	public IPlanRunner getRunner() {
		return executorPool.getRunner();
	}

	/**
	 * {@inheritDoc}
	 * Called by {@link INmeConfigContext}
	 */
	@Override
	public void dispose() {
		// The listener is removed first, so later refreshes prepare no new pools for a disposed
		// owner.
		if(vfsService != null) {
			vfsService.removeListener(vfsListener);
		}
		executorPool.dispose();
		currentHandle.dispose();
	}

	/**
	 * Carries one reload through its phases: before perform it owns the new pool and handle, and
	 * after perform it owns the old pair it displaced.
	 */
	private static class PlanReloadParticipant implements IRefreshFileSystemParticipant {
		private final ReloadablePlanPool owner;
		private boolean committed;
		private PlanExecutorPool newPool;
		private PlanExecutorPool oldPool;
		private IVfsHandle newHandle;
		private IVfsHandle oldHandle;

		private PlanReloadParticipant(PlanExecutorPool pool, IVfsHandle handle, ReloadablePlanPool owner) {
			newPool = pool;
			newHandle = handle;
			this.owner = owner;
			// The old handle is captured when prepare runs, while the old pool is captured later,
			// inside perform, under the owner's monitor.
			oldHandle = owner.currentHandle;
		}

		@Override
		public void perform() {
			synchronized (owner) {
				oldPool = owner.executorPool;
				owner.executorPool = newPool;
				owner.currentHandle = this.newHandle;
				committed = true;
			}
		}

		@Override
		public void cancel() {

		}

		@Override
		public void dispose() {
			// Example: if prepare succeeded but the refresh never performed, the freshly built
			// pair is released; after perform, the displaced pair is released instead.
			if (!committed) {
				newPool.dispose();
				newHandle.dispose();
			} else {
				if (oldPool != null) {
					oldPool.dispose();
				}
				if (oldHandle != null ) {
					oldHandle.dispose();
				}
			}


			oldPool = newPool = null;
			oldHandle = newHandle = null;
		}
	}

	private class PlanVfsListener implements IRefreshFileSystemListener {
		@Override
		public IRefreshFileSystemParticipant prepare(IVfsHandleProvider fshProvider, FileSystemMessages messages) throws RefreshFileSystemException {
			// Each reload gets its own handle, and createExecutorPool disposes it if the pool
			// cannot be built.
			IVfsHandle handle = fshProvider.createFsHandle();
			PlanExecutorPool pool;
			try {
				pool = createExecutorPool(planFileName, ctx, handle, mustBeSimple);
			} catch (NmeConfigException e) {
				// A config error becomes a refresh failure naming the plan, and the current pool
				// stays in place.
				throw new RefreshFileSystemException("Failed to reload " + planFileName + ": " + ExceptionUtil.getExceptionMessage(e));
			}
			return new PlanReloadParticipant(pool, handle, ReloadablePlanPool.this);
		}
	}
}
