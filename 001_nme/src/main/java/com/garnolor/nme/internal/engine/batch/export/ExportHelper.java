package com.garnolor.nme.internal.engine.batch.export;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.nme.core.NmeExecutionException;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.INmeRecordMetadata;
import com.garnolor.nme.core.model.NmeOverrideColumn;
import com.garnolor.nme.core.model.batch.INmeBatchRecordBase;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeTransactionReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Some utilities commonly used in export */
public class ExportHelper {

	/**
	 * Prune an arbitrary set of data columns to be exported, into either missing or an actual list:
	 * <ol>
	 * <li>Null input - return null</li>
	 * <li>More than half of the entity's columns exported - return null</li>
	 * <li>Otherwise - a list of actual column names</li>
	 * </ol>
	 *
	 * @param columnNames input data column names, may be NULL
	 * @param type input entity, NOT NULL
	 * @return The filtered data columns.
	 * @throws NmeExecutionException if an input column name doesn't exist on the source and doesn't refer to an Nme field or an override column either
	 */
	public static Collection<String> pruneDataColumnsForExport(final Collection<String> columnNames, final INmeEntityBase type) throws NmeExecutionException {
		if (columnNames == null) {
			return null;
		}
		final ArrayList<String> ret = new ArrayList<>();
		for (final String colName : columnNames) {
			// A name that matches a real column is replaced by that column's own name, so the
			// returned list uses the entity's spelling.
			final INmeColumnBase col = type.getColumnByName(colName);
			if (col != null) {
				ret.add(col.getName()); // real column, add it
			} else if (!colName.toLowerCase().startsWith("eng_")) {
				// On an entity without override columns, an unknown name is dropped without error
				// instead of failing.
				if (type instanceof INmeOverridableEntity) { // check for override columns
					Collection<NmeOverrideColumn> overrideColumns = ((INmeOverridableEntity) type).getOverrideColumns();
					final Optional<NmeOverrideColumn> overCol = overrideColumns.stream().filter( //
							overrideColumn -> colName.equals("id") || colName.equals(overrideColumn.origName) || colName.equals(overrideColumn.overName)).findFirst();
					overCol.orElseThrow(() -> new NmeExecutionException("Column ''{0}'' not found on {1}", colName, type));
					ret.add(colName);
				}
			}
		}
		// Integer division: with 7 columns the limit is 3, so 4 or more kept names return null,
		// meaning all columns.
		if (ret.size() > type.getColumnCount() / 2) {
			return null;
		}
		return ret;
	}

	/**
	 * Parse transaction id reference of the form LONG [ + LONG ( COMMA LONG ) * ].
	 *
	 * @param tref transaction id spec, the above form
	 * @return The parsed transaction reference
	 * @throws NmeExecutionException if the string is not in the above form
	 */
	public static NmeTransactionReference parseTref(final String tref) throws NmeExecutionException {
		Long minTransactionId = null;
		Set<Long> commitedTransactions = null;
		try {
			// Example: "100" gives minimum 100 and no committed ids; "100+105,107" gives minimum
			// 100 and committed ids 105 and 107.
			if (tref.indexOf('+') == -1) {
				minTransactionId = Long.valueOf(tref);
				commitedTransactions = Collections.emptySet();
			} else {
				final String[] trefArr = StringUtil.split(tref, '+');
				minTransactionId = Long.valueOf(trefArr[0]);
				final String[] cts = StringUtil.split(trefArr[1], ',');
				commitedTransactions = new HashSet<>();
				for (final String ct : cts) {
					commitedTransactions.add(Long.valueOf(ct));
				}
			}
		} catch (final Exception e) {
			throw new NmeExecutionException("\"{0}\" is not a valid reference transaction reference", tref);
		}
		return new NmeTransactionReference(minTransactionId, commitedTransactions);
	}

	/**
	 * Set eng_change_type (insert, update, delete) and eng_activity_change_type (inactivate etc.) fields according to a given
	 * reference transaction.
	 *
	 * @param dataMap a record data map
	 * @param rec the input record
	 * @param refTref reference transaction id, NOT NULL
	 */
	public static void setDeltaFields(final Map<String, Object> dataMap, final INmeBatchRecordBase rec, final NmeTransactionReference refTref) {
		final INmeRecordMetadata md = rec.getMetadata();
		// Deleted wins over new: a record created after the reference and then deleted is reported
		// as D, not I.
		String changeType = "U";
		if (rec.isDeleted()) {
			changeType = "D";
		} else if (!refTref.saw(md.getCreationTid())) {
			changeType = "I";
		}
		dataMap.put("eng_change_type", changeType);
		changeType = "U";
		if (!rec.isActive()) {
			if (!refTref.saw(md.getDeactivationTid())) {
				changeType = "D";
			} else {
				changeType = "X";
			}
		} else if (!refTref.saw(md.getActivationTid())) {
			changeType = "I";
		}
		dataMap.put("eng_activity_change_type", changeType);
	}

	public static Map<String, Object> addRowsWithLastUpdateTransactionIdGreaterThanTranId(Map<String, Object> search,
			Optional<Long> tranIdOpt) {
		return addRowsWithLastUpdateTransactionIdGreaterOrEqualThanTranId(search, tranIdOpt, NmeRelationalOperator.GT);
	}

	public static Map<String, Object> addRowsWithLastUpdateTransactionIdGreaterOrEqualThanTranId(Map<String, Object> search,
			Optional<Long> tranIdOpt) {
		return addRowsWithLastUpdateTransactionIdGreaterOrEqualThanTranId(search, tranIdOpt, NmeRelationalOperator.GE);
	}

	private static Map<String, Object> addRowsWithLastUpdateTransactionIdGreaterOrEqualThanTranId(Map<String, Object> search,
			Optional<Long> tranIdOpt, NmeRelationalOperator operator) {
		// With an empty tranIdOpt the search map is returned unchanged, so no transaction filter
		// is added.
		tranIdOpt.ifPresent(tranId -> search.put("eng_last_update_tid",
				new NmeRelationalCondition(operator, tranId)));
		return search;
	}

}
