/*
 * Read-only queries over a dataset: count the rows matching search parameters, fetch one page as a
 * collection of column-to-value maps, or stream every match as a disposable iterable in a given
 * order. Rows come back as plain maps, not as table records.
 */
package com.garnolor.nme.core.persistence;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.trans.INmeCountableAccessor;

import java.util.Collection;
import java.util.Map;

public interface INmeDatasetAccessor extends INmeCountableAccessor {

	@Override
	long count(NmeSearchParameters params, boolean applyLimit) throws NmeException;

	Collection<Map<String, Object>> findList(NmeSearchParameters params, long offset, int limit, NmeOrderDefinition order)
			throws NmeException;

	INmeDisposableIterable<Map<String, Object>> find(NmeSearchParameters params, NmeOrderDefinition order)
			throws NmeException;
}
