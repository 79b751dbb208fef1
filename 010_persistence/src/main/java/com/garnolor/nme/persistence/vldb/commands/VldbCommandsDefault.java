package com.garnolor.nme.persistence.vldb.commands;

import com.garnolor.nme.core.persistence.ExpectedDataSize;
import com.garnolor.nme.persistence.vldb.VldbPersistenceParameters;

public class VldbCommandsDefault {
	
	/**
	 * Holds command pattern for inlist ordered.
	 */
	private static final String INLIST_ORDERED = " l.seq_num, d.xctid, x.xdtid, {columns} FROM ({inlist} l INNER JOIN {data} d ON l.id_list = ? AND d.{keyName}=l.key_val ) LEFT JOIN {xdata} x ON d.xid = x.xid {where} {order}";
	
	/**
	 * Holds command pattern for inlist ordered small amount of data.
	 */
	public static final String INLIST_ORDERED_SMALL = "SELECT " + VldbPersistenceParameters.INLIST_ORDERED_MATCH_HINT_SMALL + INLIST_ORDERED;
	
	/**
	 * Holds command pattern for inlist ordered large amount of data.
	 */
	public static final String INLIST_ORDERED_LARGE = "SELECT " + VldbPersistenceParameters.INLIST_ORDERED_MATCH_HINT_LARGE + INLIST_ORDERED;
	
	/**
	 * Holds command pattern for inlist unordered.
	 */
	private static final String INLIST_UNORDERED = " d.xctid, x.xdtid, {columns} FROM ({inlist} l INNER JOIN {data} d on l.id_list = ? and d.{keyName}=l.key_val ) LEFT JOIN {xdata} x on d.xid = x.xid {where}";

	/**
	 * Holds command pattern for inlist unordered small amount of data.
	 */
	public static final String INLIST_UNORDERED_SMALL = "SELECT " + VldbPersistenceParameters.INLIST_UNORDERED_MATCH_HINT_SMALL + INLIST_UNORDERED;
	
	/**
	 * Holds command pattern for inlist unordered large amount of data.
	 */
	public static final String INLIST_UNORDERED_LARGE = "SELECT " + VldbPersistenceParameters.INLIST_UNORDERED_MATCH_HINT_LARGE + INLIST_UNORDERED;
	
	/**
	 * Holds command pattern for inlist unmatch
	 */
	public static final String INLIST_UNMATCH = "SELECT " + VldbPersistenceParameters.INLIST_UNORDERED_UNMATCH_HINT + " d.xctid, x.xdtid, {columns} FROM ({inlist} l RIGHT JOIN {data} d ON d.{keyName} = l.key_val and l.id_list = ? ) LEFT JOIN {xdata} x on d.xid = x.xid WHERE l.key_val is null {inwhere}";
	
	
	/**
	 * Holds command pattern for find small data
	 */
	public static final String FIND_SMALL = "SELECT " + VldbPersistenceParameters.FIND_SMALL_HINT + " d.xctid, x.xdtid, {columns} FROM {data} d LEFT JOIN {xdata} x on d.xid = x.xid {where} {order}";
	
	/**
	 * Holds command pattern for find large data
	 */
	public static final String FIND_LARGE = "SELECT " + VldbPersistenceParameters.FIND_LARGE_HINT + " d.xctid, x.xdtid, {columns} FROM {xdata} x RIGHT JOIN {data} d on d.xid = x.xid {where} {order}";
	
	/**
	 * Selects count
	 */
	public static final String COUNT = "SELECT COUNT(*) FROM {data} d {where}";
	
	/**
	 * Selects count exactly
	 */
	public static final String COUNT_EXACT = "SELECT COUNT(*) FROM {xdata} x RIGHT JOIN {data} d on d.xid = x.xid  {where}";
	
	
	/**
	 * Holds default variants for inlist.ordered.
	 */
	public static final VldbCommandsBean.VldbCommandVariantBean[] DEFAULT_VARIANT_INLIST_ORDERED = new VldbCommandsBean.VldbCommandVariantBean[] {
			new VldbCommandsBean.VldbCommandVariantBean(ExpectedDataSize.SMALL, INLIST_ORDERED_SMALL),
			new VldbCommandsBean.VldbCommandVariantBean(ExpectedDataSize.LARGE, INLIST_ORDERED_LARGE) 
	};
	
	/**
	 * Holds default variants for inlist.unordered.
	 */
	public static final VldbCommandsBean.VldbCommandVariantBean[] DEFAULT_VARIANT_INLIST_UNORDERED = new VldbCommandsBean.VldbCommandVariantBean[] {
			new VldbCommandsBean.VldbCommandVariantBean(ExpectedDataSize.SMALL, INLIST_UNORDERED_SMALL),
			new VldbCommandsBean.VldbCommandVariantBean(ExpectedDataSize.LARGE, INLIST_UNORDERED_LARGE) 
	};
	
	
}
