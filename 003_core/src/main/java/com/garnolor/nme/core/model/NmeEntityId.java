/*
 * Identifies an entity by name, layer and, for master entities, view. It converts between a dotted
 * full name, a model entity object and an MdmEntityType. All three fields take part in equals and
 * hashCode, so instances work as map keys. The fields stay mutable through setters, which skip all
 * checks, so validate is the way to confirm a hand-built id.
 */
package com.garnolor.nme.core.model;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.mda.api.IMdmEntityId;
import com.garnolor.nme.shared.MdmEntityType;

/**
 * Entity ID consists of 3 parts: entity name, its layer (instance, master,
 * match_proposal, dataset) and master view (valid only for master layer)
 */
public class NmeEntityId implements IMdmEntityId {

	/**
	 * Separates the name, layer and view in full names.
	 */
	private static final char DOT = '.';
	private String name;
	private String layer;
	/**
	 * Must be null for all layers except master
	 */

	private String masterView;
	
	public static final String INSTANCE_LAYER = "instance";
	public static final String MASTER_LAYER = "master";
	public static final String MATCH_PROPOSAL_LAYER = "match_proposal";
	public static final String DATA_SET_LAYER = "dataset";
	

	/**
	 * Leaves every field null; callers fill it through the setters and should then call validate.
	 */
	public NmeEntityId() {
	}

	private NmeEntityId(String name, String layer, String masterView) {
		this.name = name;
		this.layer = layer;
		this.masterView = masterView;
	}
	
	/**
	 * Accepts only "name.instance", "name.match_proposal" or "name.master.view", so
	 * "Customer.master.golden" yields name Customer, layer master and view golden. Dataset names,
	 * other layers and wrong part counts throw IllegalArgumentException.
	 */
	public static NmeEntityId fromFullName(String fullName) {
		String[] arr = StringUtil.split(fullName, DOT, false);
		if(arr.length == 2 && INSTANCE_LAYER.equals(arr[1])) {
			return new NmeEntityId(arr[0], arr[1], null);
		} else if (arr.length == 2 && MATCH_PROPOSAL_LAYER.equals(arr[1])) {
			return new NmeEntityId(arr[0], arr[1], null);
		} else if (arr.length == 3 && MASTER_LAYER.equals(arr[1])) {
			return new NmeEntityId(arr[0], arr[1], arr[2]);
		} else {
			throw new IllegalArgumentException("Illegal format of EntityId: " + fullName);
		}
	}
	
	/**
	 * Only the master layer requires a view here; a view passed for another layer is kept and is
	 * rejected only later by validate for instance and match-proposal layers.
	 */
	public static NmeEntityId create(String name, String layer, String masterView) {
		if (layer.equals(MASTER_LAYER) && masterView == null) {
			throw new IllegalArgumentException("Illegal format of EntityId. view name required for master layer.");			
		}
		return new NmeEntityId(name, layer, masterView);
	}

	public static NmeEntityId create(String name, String layer) {
		return create(name, layer, null);
	}

	/**
	 * The instanceof checks run in order, so an object that implements several entity interfaces
	 * gets the first matching layer. Only master entities take a view, read from their view's
	 * name. Any other entity type throws.
	 */
	public NmeEntityId(INmeEntityBase entity) {
		this.name = entity.getName();
		if (entity instanceof INmeInstanceEntity) {
			this.layer = INSTANCE_LAYER;
			this.masterView = null;
		} else if (entity instanceof INmeMatchProposalEntity) {
			this.layer = MATCH_PROPOSAL_LAYER;
			this.masterView = null;
		} else if (entity instanceof INmeMasterEntity) {
			this.layer = MASTER_LAYER;
			this.masterView = ((INmeMasterEntity) entity).getView().getName();
		} else {
			throw new IllegalArgumentException();
		}
	}
	
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the master view name, which is null outside the master layer.
     */
    @Override
    public String getMasterLayer() {
    	return masterView;
    }
 
    @Override
    public MdmEntityType getType() {
        // Maps the layer string to MdmEntityType; an unrecognised layer throws RuntimeException.
        switch (layer) {
        case INSTANCE_LAYER:
            return MdmEntityType.INSTANCE;
        case MASTER_LAYER:
            return MdmEntityType.MASTER;
        case MATCH_PROPOSAL_LAYER:
            return MdmEntityType.MATCH_PROPOSAL;
        case DATA_SET_LAYER:
            return MdmEntityType.DATASET;
        }
        throw new RuntimeException("Invalid layer type: " + layer);
    }

	public void setName(String name) {
		this.name = name;
	}

	public String getLayer() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public String getMasterView() {
        return masterView;
    }
    
    public void setMasterView(String masterView) {
        this.masterView = masterView;
    }
    
	/**
	 * Appends the view only for the master layer, giving "Customer.instance" or
	 * "Customer.master.golden", the formats fromFullName parses back.
	 */
	public String getFullName() {

		StringBuilder sb = new StringBuilder();
		sb.append(this.name);
		sb.append(DOT);
		sb.append(layer);
		
		if (MASTER_LAYER.equals(layer)) {
			sb.append(DOT);
			sb.append(masterView);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof NmeEntityId) {
			NmeEntityId e = (NmeEntityId) o;
			// Compares all three fields, so two ids match only when each field is equal or both
			// are null.
			return compare(this.name, e.name) && compare(this.layer, e.layer) && compare(this.masterView, e.masterView);
		}
		return false;
	}
	
	/**
	 * Treats two nulls as equal and null against non-null as unequal.
	 */
	private static boolean compare(String a, String b) {
		if (a == null && b == null) {
			return true;
		}
		if (a != null && b != null) {
			return a.equals(b);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Computes ((name * 13) + layer) * 7 + view, with a null field adding 0; this stays
		// consistent with equals because it uses the same fields.
		int hash = 0;
		if (name != null) {
			hash += name.hashCode();
		}	
		hash *= 13;
		if (layer != null) {
			hash += layer.hashCode();
		}	
		hash *= 7;
		if (masterView != null) {
			hash += masterView.hashCode();
		}
		return hash;
	}

	@Override
	public String toString() {
		// Produces "Customer(layer: master, masterView: golden)" for a master id; other layers
		// omit the view part.
		StringBuilder sb = new StringBuilder(50);
		sb.append(name);
		sb.append("(layer: ");
		sb.append(layer);
		if (MASTER_LAYER.equals(layer)) {
			sb.append(", masterView: ");
			sb.append(masterView);
		}
		sb.append(")");
		return sb.toString();
	}

    /**
     * Requires a non-blank name. Master ids also need a non-blank view, while instance and
     * match-proposal ids must not carry one; a whitespace-only view counts as absent. Any other
     * layer, dataset included, fails.
     */
    public void validate(INmeConfigContext ctx) throws NmeConfigException {
        if (StringUtil.trimToNull(this.name) == null) {
            throw new NmeConfigException(ctx, "The name of the entity cannot be empty: " + this.toString());
        }
        if (MASTER_LAYER.equals(this.layer)) {
            if (StringUtil.trimToNull(this.masterView) == null) {
                throw new NmeConfigException(ctx, "Invalid view for master layer entity: " + this.toString());
            }
        } else if (INSTANCE_LAYER.equals(this.layer)) {
            if (StringUtil.trimToNull(this.masterView) != null) {
                throw new NmeConfigException(ctx, "View cannot be specified for instance entity: " + this.toString());
            }
        } else if(MATCH_PROPOSAL_LAYER.equals(this.layer)) {
            if (StringUtil.trimToNull(this.masterView) != null) {
                throw new NmeConfigException(ctx, "View cannot be specified for match proposal entity: " + this.toString());
            }
            
        } else {
            throw new NmeConfigException(ctx, "Invalid layer in entity configuration: " + this.toString());
        }
    }
	
}
