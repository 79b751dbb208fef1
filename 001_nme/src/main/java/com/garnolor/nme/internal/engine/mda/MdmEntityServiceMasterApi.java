/*
 * Serves read requests for one master entity. Each method first builds search parameters from the
 * caller's filter and row permission through MdmFilterConverter, then opens an online transaction
 * from the engine's data model and queries the entity's master accessor. A null search means the
 * caller has no row access, so the method returns null or an empty result without querying the
 * accessor. findRecordById and findRecords close their transaction before returning, but
 * getRecords hands the open transaction to the returned iterable, which the caller must dispose.
 * NmeException is rethrown wrapped in RuntimeException.
 */
package com.garnolor.nme.internal.engine.mda;

import com.garnolor.nme.core.INmeDisposableIterable;
import com.garnolor.nme.core.INmeEngine;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.mda.api.IMdmEntityServiceApi;
import com.garnolor.nme.core.mda.api.IMdmFindResult;
import com.garnolor.nme.core.mda.api.IMdmSecurityProvider;
import com.garnolor.nme.core.mda.api.MdmFindResultSimple;
import com.garnolor.nme.core.mda.api.filter.IMdmEntityFilter;
import com.garnolor.nme.core.mda.api.filter.IMdmFilterColumn;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeEntityBase;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeOverridableEntity;
import com.garnolor.nme.core.model.trans.INmeMasterAccessor;
import com.garnolor.nme.core.model.trans.INmeMasterRecord;
import com.garnolor.nme.core.model.trans.INmeOnlineTransaction;
import com.garnolor.nme.core.model.trans.INmeRecordBase;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.util.NmeSearch;
import com.garnolor.rdm.sql.parser.RdmExprDatabaseType;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.stream.Collectors;

public class MdmEntityServiceMasterApi extends MdmEntityServiceAbstractApi<INmeMasterAccessor> implements IMdmEntityServiceApi {

	public MdmEntityServiceMasterApi(INmeEntityBase entity, INmeEngine engine, RdmExprDatabaseType dbType) {
		super(entity, engine, dbType);
	}
	
	@Override
	protected INmeMasterAccessor getDatasetAccessor(INmeOnlineTransaction onlineTransaction) throws NmeException {
		// getMasterAccessor needs the entity viewed as an INmeMasterEntity, so the entity is
		// adapted to that type first.
		return onlineTransaction.getMasterAccessor(entity.adapt(INmeMasterEntity.class));
	}

	@Override
	public INmeRecordBase findRecordById(long id, Collection<? extends INmeColumnBase> columns, IMdmSecurityProvider securityProvider, boolean loadOverrides) {
		try (final INmeOnlineTransaction onlineTransaction = engine.getDataModel().createTransaction()) {
			// The search is id equality, ANDed with the row permission's SQL conditions when
			// access is restricted; it is null when the caller may see no rows.
			final NmeSearchParameters search = MdmFilterConverter.crateFindByIdSearch(id, securityProvider, entity);
			if (search == null) {
				return null;
			}

			final INmeMasterAccessor masterAccessor = getDatasetAccessor(onlineTransaction);
			return masterAccessor.findFirst(search, loadOverrides);
		} catch (NmeException exception) {
			throw new RuntimeException(exception);
		}
	}

	public IMdmFindResult findRecords(IMdmEntityFilter filter, Collection<IMdmFilterColumn> columns, IMdmSecurityProvider securityProvider, boolean showTotalCount) {
		final NmeSearchParameters search = MdmFilterConverter.convertFilter(filter, securityProvider, entity, dbType);
		if (search == null) {
			return IMdmFindResult.EMPTY_RESULT;
		}
		final NmeOrderDefinition orderBy = MdmFilterConverter.convertOrder(filter, entity instanceof INmeOverridableEntity);

		try (final INmeOnlineTransaction onlineTransaction = engine.getDataModel().createTransaction()) {
			final INmeMasterAccessor masterAccessor = getDatasetAccessor(onlineTransaction);
			// When showTotalCount is false no count query runs and -1 is stored as the total; the
			// count and the page query each wrap the same search with appendExisting.
			final long countM = showTotalCount ? masterAccessor.count(NmeSearch.appendExisting(search), true) : -1;
			// Only the page from filter.getStart() with at most filter.getLimit() records is
			// loaded, in the converted order.
			final Collection<INmeMasterRecord> masterRecords = masterAccessor.findRecordsIncludingOverrides(NmeSearch.appendExisting(search), filter.getStart(), filter.getLimit(), orderBy);
			return new MdmFindResultSimple(masterRecords, countM);
		} catch (NmeException exception) {
			throw new RuntimeException(exception);
		}
	}

	public INmeDisposableIterable<? extends INmeRecordBase> getRecords(IMdmEntityFilter filter, Collection<String> columnNames, IMdmSecurityProvider securityProvider) {
		final NmeSearchParameters search = MdmFilterConverter.convertFilter(filter, securityProvider, entity, dbType);
		if (search == null) {
			return null;
		}
		// Copying into a new LinkedList lets engine columns and "id" be appended without changing
		// the caller's collection.
		final Collection<String> columns = Lists.newLinkedList(columnNames);
		final NmeOrderDefinition orderBy = MdmFilterConverter.convertOrder(filter, entity instanceof INmeOverridableEntity);

		// Engine column names are appended as they are, so a name the caller already listed
		// appears twice.
		columns.addAll(entity.getEngineColumns().stream().map(IMdmFilterColumn::getName).collect(Collectors.toList()));
		try {
			// Not try-with-resources: on success the transaction must stay open for the returned
			// iterable, so it is closed here only on failure.
			final INmeOnlineTransaction onlineTransaction = engine.getDataModel().createTransaction();
			try {
				final INmeMasterAccessor masterAccessor = getDatasetAccessor(onlineTransaction);
				// The id column is always fetched, even when neither the caller nor the engine
				// columns name it.
				if (!columns.contains("id")) {
					columns.add("id");
				}
				INmeDisposableIterable<INmeMasterRecord> masterRecords = masterAccessor.find(search, columns, orderBy);
				// The iterable takes ownership of the transaction; masterRecords is also passed as
				// its disposables so disposing releases the result before closing the transaction.
				return new NmeClosingIterable<>(onlineTransaction, () -> masterRecords.iterator(), masterRecords);
			} catch (NmeException exception) {
				// Closing before rethrowing keeps a failed lookup or query from leaving the
				// transaction open; the outer catch wraps the exception.
				onlineTransaction.close();
				throw exception;
			}
		} catch (NmeException exception) {
			throw new RuntimeException(exception);
		}
	}

}
