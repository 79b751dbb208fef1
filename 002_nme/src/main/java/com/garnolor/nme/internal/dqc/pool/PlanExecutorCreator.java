/*
 * Adapts plan executors to the resource pool's creator contract. Each new resource is a
 * PlanExecutor built from the plan file name, config context and parallelism fixed at
 * construction. Disposal and the usability check are delegated to the executor itself.
 */
package com.garnolor.nme.internal.dqc.pool;

import com.garnolor.dqc.commons.resourcepool.IResourceCreator;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.internal.dqc.PlanExecutor;

/**
 * Creates and disposes plan executors.
 */
public class PlanExecutorCreator implements IResourceCreator<PlanExecutor> {
	private final String planFileName;
	private final int parallelism;
	private final INmeConfigContext ctx;

	public PlanExecutorCreator(String planFileName, INmeConfigContext parentCtx, int parallelism) {
		this.parallelism = parallelism;
		this.planFileName = planFileName;
		this.ctx = parentCtx;
	}

	@Override
	public PlanExecutor createResource() throws Exception {
		return new PlanExecutor(planFileName, ctx, parallelism);
	}

	@Override
	public void disposeResource(PlanExecutor resource) {
		resource.dispose();
	}

	@Override
	public boolean isUsable(PlanExecutor resource) {
		return resource.isUsable();
	}
}
