/*
 * Plain bean with two string properties, names and entities, read and written through getters and
 * setters.
 */
package com.garnolor.nme.engine.batch.beans;

public class NmeSelectedColumnBean {
	private String names;
	private String entities;

	public String getNames() {
		return names;
	}

	public void setNames(String names) {
		this.names = names;
	}

	public String getEntities() {
		return entities;
	}

	public void setEntities(String entities) {
		this.entities = entities;
	}


}
