/*
 * Describes the match-proposal records produced for one instance entity under one set of matching
 * columns. The constructor fixes nine logical columns and an entity id. initializePersistence must
 * be called afterwards to register the backing table, which repeats those nine columns, adds the
 * shared engine columns and indexes the two record id columns. Until then getTable returns null.
 * The entity exposes no relationships and no engine column accessors.
 */
package com.garnolor.nme.internal.engine.model;

import com.garnolor.dqc.commons.util.CaseInsensitiveKeyMap;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.model.EntityUsageType;
import com.garnolor.nme.core.model.INmeColumnBase;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.INmeMasterEntity;
import com.garnolor.nme.core.model.INmeMatchProposalEntity;
import com.garnolor.nme.core.model.INmeRelationshipBase;
import com.garnolor.nme.core.model.NmeColumn;
import com.garnolor.nme.core.model.NmeEntityId;
import com.garnolor.nme.core.model.acessor.column.INmeEngineColumnAccessor;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NmeMatchProposalEntity implements INmeMatchProposalEntity {
	/**
	 * Infix of the stored table name, shorter than the "_proposal_" infix that getName uses.
	 */
	private static final String TABLE_INFIX = "_p_";
	/**
	 * Maximum length of match_rule_name, used for both the logical and the persistent column so
	 * the two agree.
	 */
	private static final int COL_RULE_NAME_SIZE = 100;

	private final INmeInstanceEntity instanceEntity;
	private final INmeMatchingOperation.INmeMatchingColumns matching;
	private INmePersistentTable table;
	private final NmeEntityId entityId;
	private final CaseInsensitiveKeyMap<INmeColumnBase> columns = new CaseInsensitiveKeyMap<>();

	public NmeMatchProposalEntity(INmeInstanceEntity instanceEntity, INmeMatchingOperation.INmeMatchingColumns matching) {
		this.instanceEntity = instanceEntity;
		this.matching = matching;
		// Both fields are assigned before this point because getName, which builds the entity id,
		// reads both of them.
		makeColumnList();
		this.entityId = NmeEntityId.create(getName(), "match_proposal");
	}


	/**
	 * Only these nine columns go into the map, so getColumnCount returns 9 and getColumnByName
	 * cannot find the engine columns that the table adds.
	 */
	private void makeColumnList() {
		addColumn(new NmeColumn("id", EntityColumnType.LONG_INT));
		addColumn(new NmeColumn("record_id", EntityColumnType.LONG_INT));
		addColumn(new NmeColumn("related_record_id", EntityColumnType.LONG_INT));
		addColumn(new NmeColumn("master_id", EntityColumnType.LONG_INT));
		addColumn(new NmeColumn("related_master_id", EntityColumnType.LONG_INT));
		addColumn(new NmeColumn("match_quality", EntityColumnType.FLOAT));
		addColumn(new NmeColumn("match_rule_name", EntityColumnType.STRING, COL_RULE_NAME_SIZE));
		addColumn(new NmeColumn("from_proposal_rule", EntityColumnType.BOOLEAN));
		addColumn(new NmeColumn("from_constraint_issue", EntityColumnType.BOOLEAN));
	}

	private void addColumn(NmeColumn column) {
		columns.put(column.getName(), column);

	}

	/**
	 * This list must stay in step with makeColumnList, with the same names, types and sizes.
	 */
	public void initializePersistence(INmePersistenceLayer persistence, INmeConfigContext ctx) throws NmeException {
		List<INmePersistentColumn> cols = new ArrayList<>();

		cols.add(new NmePersistentColumnImpl("id", EntityColumnType.LONG_INT));
		cols.add(new NmePersistentColumnImpl("record_id", EntityColumnType.LONG_INT));
		cols.add(new NmePersistentColumnImpl("related_record_id", EntityColumnType.LONG_INT));
		cols.add(new NmePersistentColumnImpl("master_id", EntityColumnType.LONG_INT));
		cols.add(new NmePersistentColumnImpl("related_master_id", EntityColumnType.LONG_INT));
		cols.add(new NmePersistentColumnImpl("match_quality", EntityColumnType.FLOAT));
		cols.add(new NmePersistentColumnImpl("match_rule_name", EntityColumnType.STRING, COL_RULE_NAME_SIZE));
		cols.add(new NmePersistentColumnImpl("from_proposal_rule", EntityColumnType.BOOLEAN));
		cols.add(new NmePersistentColumnImpl("from_constraint_issue", EntityColumnType.BOOLEAN));
		// The engine columns shared with master entities follow the nine proposal columns.
		cols.addAll(INmeMasterEntity.engineColumnsSet);

		// Only the two record id columns get an index, and "id" is passed to registerTable on its
		// own.
		Set<String> indexedCols = new HashSet<>();
		indexedCols.add("record_id");
		indexedCols.add("related_record_id");

		table = persistence.registerTable(instanceEntity.getName() + TABLE_INFIX + matching.getName(), cols, "id", indexedCols);

	}


	public INmePersistentTable getTable() {
		return table;
	}


	@Override
	public INmeInstanceEntity getInstanceEntity() {
		return instanceEntity;
	}


	@Override
	public String getName() {
		// The logical name differs from the table name: for instance "customer" and matching
		// "name" it is "customer_proposal_name", while the table is "customer_p_name".
		return instanceEntity.getName() + "_proposal_" + matching.getName();
	}


	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public INmeRelationshipBase getRelationshipByName(String name) {
		// Proposals have no relationships, so any name gives null and getRelationships is empty.
		return null;
	}

	@Override
	public Collection<? extends INmeRelationshipBase> getRelationships() {
		return Collections.emptySet();
	}


	public EntityUsageType getEntityUsage() {
		return EntityUsageType.DATA_ENTITY;
	}

	@Override
	public INmeColumnBase getColumnByName(String name) {
		return columns.get(name);
	}

	// engine column accessors are not available for match proposals
	public INmeEngineColumnAccessor getEngineColumnAccessor(String engineColumnName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<INmeColumnBase> getColumns() {
		return columns.values();
	}

	@Override
	public NmeEntityId getEntityId() {
		return entityId;
	}

	@Override
	public String toString() {
		return "MatchProposal(" + getName() + ")";
	}

}
