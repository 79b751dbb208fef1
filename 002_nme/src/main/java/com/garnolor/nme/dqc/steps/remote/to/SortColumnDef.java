package com.garnolor.nme.dqc.steps.remote.to;

/**
 * Sort column of a remote read: column name and direction.
 */
public class SortColumnDef {

	public static final SortColumnDef[] EMPTY = new SortColumnDef[0];

	private String name;
	/**
	 * ASC until set; setType(null) replaces it with null.
	 */
	private SortType type = SortType.ASC;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SortType getType() {
		return type;
	}

	public void setType(SortType type) {
		this.type = type;
	}
}
