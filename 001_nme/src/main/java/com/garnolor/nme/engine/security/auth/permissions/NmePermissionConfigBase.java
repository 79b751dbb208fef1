/*
 * Deny-by-default base for permission configs: every check refuses, and every entity gets
 * NO_ACCESS for both reading and writing. Subclasses override only the checks they grant, so
 * anything not overridden stays denied. validate is not implemented here, so each concrete
 * subclass must supply it.
 */
package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.batch.INmeBatchOperation;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.security.INmeSecurityWriteRestrictions;
import com.garnolor.nme.core.services.INmeService;

/**
 * Base class with empty implementations of all permission methods. Extend this and override methods to change permissions.
 *
 */
public abstract class NmePermissionConfigBase implements INmePermissionConfig {

	@Override
	public boolean canRunBatch(INmeBatchOperation batchOperation) {
		return false;
	}

	@Override
	public boolean canCallService(INmeService service) {
		return false;
	}

	@Override
	public INmeSecurityReadRestrictions getReadEntityRestrictions(INmeEntityBase type) {
		return INmeSecurityReadRestrictions.NO_ACCESS;
	}

	@Override
	public INmeSecurityWriteRestrictions getWriteEntityRestrictions(INmeInstanceEntity type) {
		// Subclasses that override only reads keep writes denied through this method.
		return INmeSecurityWriteRestrictions.NO_ACCESS;
	}

}
