package com.garnolor.nme.internal.engine.model.beans;

/**
 * Bean s identifikaci entity.
 */
public class NmeEntityIdBean {

	private String name;

	/**
	 * Vrstva, ve ktere se entita nachazi.
	 */
	private String layer;

	/**
	 * Pripadny pohled, ke kteremu ma entita prirazen.
	 */
	private String masterView;

	/**
	 * Vytvori novou instanci {@code NmeEntityIdBean}.
	 */
	public NmeEntityIdBean() {
		super();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("entity [name=");
		builder.append(name);
		builder.append(", layer=");
		builder.append(layer);
		// The master view is printed only for the master layer. Calling equals on the constant
		// also tolerates a null layer. For example, name x in layer instance prints "entity
		// [name=x, layer=instance]".
		if ("master".equals(layer)) {
			builder.append(", masterView=");
			builder.append(masterView);
		}
		builder.append("]");

		return builder.toString();
	}

	public String getName() {
		return name;
	}

	public String getLayer() {
		return layer;
	}

	public String getMasterView() {
		return masterView;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public void setMasterView(String masterView) {
		this.masterView = masterView;
	}

}
