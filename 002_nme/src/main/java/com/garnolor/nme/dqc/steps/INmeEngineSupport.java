package com.garnolor.nme.dqc.steps;

import com.garnolor.dqc.model.environment.contribution.IContributedSupport;
import com.garnolor.nme.core.INmeEngine;

/**
 * An algorithm support to make available the NME engine instance.
 */
public interface INmeEngineSupport extends IContributedSupport {
	/**
	 * @return an NME engine instance
	 */
	INmeEngine getEngine();
}
