/*
 * Widens a batch transaction's record set by following relationships from records it already holds
 * to related records that exist in the database. Relationships are queued as traversals and run in
 * the order they were added when `loadClosure` is called. Each traversal gathers the key values of
 * the parent records held in the transaction and passes the distinct ones to an unordered IN-list
 * query on the child key. It then writes the matched child records into the child entity's record
 * holder. Because traversals run in sequence, one whose parent is an earlier traversal's child
 * also sees the records that traversal loaded.
 */
package com.garnolor.nme.internal.engine.model.services;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.INmeInstanceColumn;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeInstanceRelationship;
import com.garnolor.nme.core.model.INmeMasterColumn;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMasterRelationship;
import com.garnolor.nme.core.model.MasterEntityType;
import com.garnolor.nme.core.model.SearchScope;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceRecord;
import com.garnolor.nme.core.model.batch.INmeBatchMasterAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchMasterRecord;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.batch.INmeUniquer;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.io.DisposableHolder;

import java.util.ArrayList;
import java.util.List;

public class NmePreviewClosureLoader {

	/**
	 * Order matters: for A→B added before B→C, the B records loaded by the first traversal feed
	 * the keys of the second.
	 */
	private final List<INmeTraversal> traversals = new ArrayList<>();

	public NmePreviewClosureLoader() {

	}

	public void addRelationship(INmeMasterRelationship rel) {
		// A master relationship is accepted only when neither side is VIRTUAL; otherwise it is
		// rejected at once, not when the closure is loaded.
		if (rel.getParent().getMasterType() != MasterEntityType.VIRTUAL && rel.getChild().getMasterType() != MasterEntityType.VIRTUAL) {
			traversals.add(new NmeTraversalMaster(rel));
		} else {
			throw new IllegalArgumentException("Cannot use master relationship " + rel.getName() + " because parent or child is virtual instance");
		}
	}

	public void addRelationship(INmeInstanceRelationship rel) {
		traversals.add(new NmeTraversalInstance(rel));
	}

	/**
	 * Links a master entity to an instance entity directly, with no relationship object; the key
	 * column comes from the master's consolidation settings.
	 */
	public void addRelationship(INmeMasterEntity master, INmeInstanceEntity instance) {
		traversals.add(new NmeTraversalMasterInstance(master, instance));
	}

	/**
	 * Runs traversals sequentially on the given transaction, and the first exception stops the
	 * remaining ones.
	 */
	public void loadClosure(INmeBatchTransaction transaction) throws NmeException {
		for (INmeTraversal t : traversals) {
			t.traverse(transaction);
		}
	}

	private static interface INmeTraversal {

		public void traverse(INmeBatchTransaction transaction) throws NmeException;

	}

	private static class NmeTraversalMasterInstance implements INmeTraversal {

		private final INmeMasterEntity parent;
		private final INmeInstanceEntity child;

		public NmeTraversalMasterInstance(INmeMasterEntity parent, INmeInstanceEntity child) {
			this.parent = parent;
			this.child = child;
		}

		@Override
		public void traverse(INmeBatchTransaction transaction) throws NmeException {
			// The instance column named by the master's consolidation grouping column is matched
			// against master record ids.
			String parentFkColumn = parent.getConsolidation().getGroupingColumn();
			// Master ids are Long, so a long uniquer is used here instead of a typed generic one.
			INmeUniquer<Long> uniquer = transaction.createLongUniquer();
			// Stays null until the query is created, so the finally block may be handed null if an
			// earlier step throws.
			INmeUnorderedInList<INmeBatchInstanceRecord> inList = null;

			try {
				INmeBatchMasterAccessor parentAcc = transaction.getMasterAccessor(parent);
				INmeBatchInstanceAccessor childAcc = transaction.getInstanceAccessor(child);

				for (INmeBatchMasterRecord record : parentAcc.getRecordHolder().openReader()) {
					uniquer.addItem(record.getId());
				}

				// EXISTING limits the lookup to records already in the database under this column.
				inList = childAcc.createUnorderedDbInList(parentFkColumn, SearchScope.EXISTING);

				// Each item the uniquer yields becomes one request; parent ids 7, 7 and 9 yield
				// requests for 7 and 9 if the uniquer drops the repeat.
				for (Object value : uniquer.getDistinctItems()) {
					inList.addRequest(value);
				}

				// Matches are appended to the child holder, and the writer is closed only after
				// every match is added.
				INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> childWriter = childAcc.getRecordHolder().openWriter();
				for (INmeBatchInstanceRecord record : inList.getMatched()) {
					childWriter.addRecord(record);
				}
				childWriter.close();
			} finally {
				// Both helpers are disposed whether or not a step above threw.
				DisposableHolder.safeDispose(uniquer);
				DisposableHolder.safeDispose(inList);
			}
		}

	}

	private static class NmeTraversalInstance implements INmeTraversal {

		private final INmeInstanceRelationship relationship;

		public NmeTraversalInstance(INmeInstanceRelationship relationship) {
			this.relationship = relationship;
		}

		@Override
		public void traverse(INmeBatchTransaction transaction) throws NmeException {
			// The parent key column is looked up on the parent entity, and its type picks the
			// uniquer, so key values are compared as that type.
			INmeInstanceColumn parentFkColumn = relationship.getParent().getColumnByName(relationship.getParentKeyColumn());
			INmeUniquer<Object> uniquer = transaction.createGenericUniquer(parentFkColumn.getType());
			INmeUnorderedInList<INmeBatchInstanceRecord> inList = null;

			try {
				INmeBatchInstanceAccessor parentAcc = transaction.getInstanceAccessor(relationship.getParent());
				INmeBatchInstanceAccessor childAcc = transaction.getInstanceAccessor(relationship.getChild());

				for (INmeBatchInstanceRecord record : parentAcc.getRecordHolder().openReader()) {
					// Each parent record adds its value in the parent key column; parents with
					// values 3, 3 and 5 give the keys from which child key values are requested.
					uniquer.addItem(record.getValue(parentFkColumn.getName()));
				}

				// Child records are matched on the child key column against the parent key values
				// gathered above.
				inList = childAcc.createUnorderedDbInList(relationship.getChildKeyColumn(), SearchScope.EXISTING);

				for (Object value : uniquer.getDistinctItems()) {
					inList.addRequest(value);
				}

				// Matched children go into the child entity's holder in this same transaction,
				// where later traversals and outputs can read them.
				INmeRecordHolder.INmeRecordWriter<INmeBatchInstanceRecord> childWriter = childAcc.getRecordHolder().openWriter();
				for (INmeBatchInstanceRecord record : inList.getMatched()) {
					childWriter.addRecord(record);
				}
				childWriter.close();
			} finally {
				DisposableHolder.safeDispose(uniquer);
				DisposableHolder.safeDispose(inList);
			}
		}

	}

	private static class NmeTraversalMaster implements INmeTraversal {

		private final INmeMasterRelationship relationship;

		public NmeTraversalMaster(INmeMasterRelationship relationship) {
			this.relationship = relationship;
		}

		@Override
		public void traverse(INmeBatchTransaction transaction) throws NmeException {
			// Same steps as the instance traversal, but both ends are master entities, so master
			// accessors and master records are used throughout.
			INmeMasterColumn parentFkColumn = relationship.getParent().getColumnByName(relationship.getParentKeyColumn());
			INmeUniquer<Object> uniquer = transaction.createGenericUniquer(parentFkColumn.getType());
			INmeUnorderedInList<INmeBatchMasterRecord> inList = null;

			try {
				INmeBatchMasterAccessor parentAcc = transaction.getMasterAccessor(relationship.getParent());
				INmeBatchMasterAccessor childAcc = transaction.getMasterAccessor(relationship.getChild());

				for (INmeBatchMasterRecord record : parentAcc.getRecordHolder().openReader()) {
					// Collects parent key values that are read by column name from each parent
					// master record held in the transaction.
					uniquer.addItem(record.getValue(parentFkColumn.getName()));
				}

				inList = childAcc.createUnorderedDbInList(relationship.getChildKeyColumn(), SearchScope.EXISTING);

				for (Object value : uniquer.getDistinctItems()) {
					inList.addRequest(value);
				}

				// Matched child masters are written into the child master holder, and the writer
				// is closed once all of them are added.
				INmeRecordHolder.INmeRecordWriter<INmeBatchMasterRecord> childWriter = childAcc.getRecordHolder().openWriter();
				for (INmeBatchMasterRecord record : inList.getMatched()) {
					childWriter.addRecord(record);
				}
				childWriter.close();
			} finally {
				DisposableHolder.safeDispose(uniquer);
				DisposableHolder.safeDispose(inList);
			}
		}

	}

}
