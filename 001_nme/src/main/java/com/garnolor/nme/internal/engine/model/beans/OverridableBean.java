/*
 * Holds one overridable flag for each column category: data, matching and activity. Each starts
 * true and stays so unless configuration sets it false. InstanceEntityBean creates one of these by
 * default.
 */
package com.garnolor.nme.internal.engine.model.beans;

/**
 * Bean s definici overridable flagu pro jednotlive typy sloupce.
 */
public class OverridableBean {

	private boolean data = true;

	private boolean matching = true;

	private boolean activity = true;

	public boolean isData() {
		return data;
	}

	public boolean isMatching() {
		return matching;
	}

	public boolean isActivity() {
		return activity;
	}

	public void setData(boolean data) {
		this.data = data;
	}

	public void setMatching(boolean matching) {
		this.matching = matching;
	}

	public void setActivity(boolean activity) {
		this.activity = activity;
	}

}
