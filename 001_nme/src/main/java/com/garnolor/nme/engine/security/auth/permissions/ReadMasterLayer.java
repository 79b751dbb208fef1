package com.garnolor.nme.engine.security.auth.permissions;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.batch.INmeBatchInterface;
import com.garnolor.nme.core.model.INmeDataModel;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterView;
import com.garnolor.nme.core.security.INmePermissionConfig;
import com.garnolor.nme.core.security.INmeSecurityReadRestrictions;
import com.garnolor.nme.core.services.INmeServiceExecutor;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Permission for reading master layer, defined by names of master views. When no master views are defined, then everything is allowed.
 *
 */
public class ReadMasterLayer extends NmePermissionConfigBase implements INmePermissionConfig {

	private String[] masterViews = new String[0];

	/**
	 * Null until validate runs; getReadEntityRestrictions then throws a NullPointerException.
	 */
	private Set<INmeMasterView> mvSet;

	public String[] getMasterViews() {
		return masterViews;
	}

	public void setMasterViews(String[] masterViews) {
		this.masterViews = masterViews;
	}

	@Override
	public void validate(INmeDataModel dataModel, INmeBatchInterface batchInterface, INmeServiceExecutor serviceExecutor,
			INmeConfigContext configCtx) {
		mvSet = new HashSet<>();
		// Unknown view names are only warned about; if none resolve, the set stays empty and no
		// master view is readable.
		for (String mvName : masterViews) {
			INmeMasterView mv = dataModel.getMasterModel().getMasterView(mvName);
			if (mv == null) {
				configCtx.getLogger()
						.warn(MessageFormat.format("{0} referenced masterView {1} does not exist", this.getClass(), mvName));
			} else {
				mvSet.add(mv);
			}
		}
	}

	@Override
	public INmeSecurityReadRestrictions getReadEntityRestrictions(INmeEntityBase type) {
		if (type instanceof INmeMasterEntity) {
			INmeMasterEntity masterType = (INmeMasterEntity) type;
			// No configured view names means all master views; otherwise only the listed views have full
			// access, with no column or record filter.
			if (masterViews.length == 0 || mvSet.contains(masterType.getView())) {
				return INmeSecurityReadRestrictions.FULL_ACCESS;
			}
		}
		// Non-master entities, and master entities of views not listed, are denied.
		return INmeSecurityReadRestrictions.NO_ACCESS;
	}

}
