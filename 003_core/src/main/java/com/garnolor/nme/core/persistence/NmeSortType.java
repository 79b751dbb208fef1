/*
 * Sort direction, ASC or DESC, where each constant returns the same word from getTypeText.
 */
package com.garnolor.nme.core.persistence;

public enum NmeSortType {

	ASC("ASC"),
	DESC("DESC");

	private final String typeText;

	private NmeSortType(String text) {
		this.typeText = text;
	}

	public String getTypeText() {
		return typeText;
	}
}
