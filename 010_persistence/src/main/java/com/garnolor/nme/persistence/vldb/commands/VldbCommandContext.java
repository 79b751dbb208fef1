/*
 * Holds the inputs for one VldbCommandBuilder.build call: the table, optional select columns,
 * search, ordering, in-list table, key name and visibility resolver. All fields are final and set
 * only by the constructors. The constructors differ in which optional values they accept and leave
 * the rest null.
 */
package com.garnolor.nme.persistence.vldb.commands;

import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.persistence.vldb.VldbPersistentTable;
import com.garnolor.nme.persistence.vldb.VldbVisibilityResolver;

public class VldbCommandContext {
	
	private final VldbPersistentTable table;
	/**
	 * When null, {columns} falls back to the table's select columns.
	 */
	private final String selectColumns; //can be null
	/**
	 * When null or empty, the where tokens write no search conditions.
	 */
	private final NmeSearchParameters search; //can be null
	private final NmeOrderDefinition orderBy; //can be null
	private final String inLTable; //can be null
	private final String keyName; //can be null
	private final VldbVisibilityResolver visibilityResolver; //can be null
	
	/**
	 * Ordering and the visibility resolver stay null, so {order} writes nothing and no visibility
	 * condition is added.
	 */
	public VldbCommandContext(VldbPersistentTable table, String selectColumns,
			NmeSearchParameters search, String inLTable, String keyName) {
		
		this.table = table;
		this.selectColumns = selectColumns;
		this.search = search;
		this.orderBy = null;
		this.inLTable = inLTable;
		this.keyName= keyName;
		this.visibilityResolver = null;
	}
	
	public VldbCommandContext(VldbPersistentTable table, String selectColumns,
			NmeSearchParameters search, String inLTable, String keyName,  NmeOrderDefinition orderBy) {
		
		this.table = table;
		this.selectColumns = selectColumns;
		this.search = search;
		this.orderBy = orderBy;
		this.inLTable = inLTable;
		this.keyName= keyName;
		this.visibilityResolver = null;
	}
	
	/**
	 * The only constructor that accepts a resolver; the in-list table and key name stay null here.
	 */
	public VldbCommandContext(VldbPersistentTable table, String selectColumns,
			NmeSearchParameters search,  NmeOrderDefinition orderBy, VldbVisibilityResolver visibilityResolver) {
		this.table = table;
		this.selectColumns = selectColumns;
		this.search = search;
		this.orderBy = orderBy;
		this.inLTable = null;
		this.keyName= null;
		this.visibilityResolver = visibilityResolver;
	}

	public VldbPersistentTable getTable() {
		return table;
	}

	public String getSelectColumns() {
		return selectColumns;
	}

	public NmeSearchParameters getSearch() {
		return search;
	}

	public NmeOrderDefinition getOrderBy() {
		return orderBy;
	}

	public String getInLTable() {
		return inLTable;
	}
	
	public String getKeyName() {
		return keyName;
	}



	public VldbVisibilityResolver getVisibilityResolver() {
		return visibilityResolver;
	}

}
