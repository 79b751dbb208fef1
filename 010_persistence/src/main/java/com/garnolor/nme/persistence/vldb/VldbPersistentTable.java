/*
 * Defines and maintains the database schema for one entity table: a data table named
 * layerPrefix+name holding the entity columns plus xid and xctid, and a companion table named
 * layerPrefix+"x"+name holding xid and xdtid. The constructor builds the column definitions,
 * records each column's type, checks that the pk column exists, and creates or synchronizes the
 * tables on a connector it opens and closes itself. It then precomputes an INSERT statement and a
 * select column list, both in the column order from DbHelper.sortClobLast. Index creation and
 * dropping are separate calls that reuse the stored table definition.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.io.jdbc.Connector;
import com.garnolor.dqc.io.jdbc.Table;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.persistence.database.DbAlterTableLevel;
import com.garnolor.nme.persistence.database.DbColInfo;
import com.garnolor.nme.persistence.database.DbHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VldbPersistentTable implements INmePersistentTable {

	/**
	 * Decides whether an existing data table is synchronized with the defined columns, and whether
	 * column types may be altered during that step.
	 */
	private final static DbAlterTableLevel ALTER_TABLE_LEVEL = VldbPersistenceParameters.ALTER_TABLE_LEVEL;
	public static final String COL_XID = "xid";
	public static final String COL_XCTID = "xctid";
	public static final String COL_XDTID = "xdtid";
	private final String fullName;
	private final String fullObsName;
	private final String name;
	private final String pkColumn;
	private final Table tableInfo;
	private final String layerPrefix;


	/**
	 * Held in the order returned by sortClobLast; the insert parameters and the select list both
	 * follow this order, so callers binding values must use it too.
	 */
	private final DbColInfo[] dataColumns;
	/**
	 * Also serves as the existence check for the pk column and for in-list columns.
	 */
	private final Map<String, EntityColumnType> typeMap = new HashMap<>();


	private String insertSql;
	private String selectColumns;

	public VldbPersistentTable(String name, List<INmePersistentColumn> columns, String pkColumn, Collection<String> indexedColumns, String layerPrefix,
			IDataSource dataSource, ILogger logger) throws SQLException {
		AssertUtil.assertNotNull(name, "no table name given");

		this.layerPrefix = layerPrefix;
		this.name = name;
		this.pkColumn = pkColumn;

		this.fullName = layerPrefix + name;
		// For example, prefix "L1_" and name "person" give "L1_person" and "L1_xperson".
		this.fullObsName = layerPrefix + "x" + name;

		// create data table

		Connector c = Connector.getConnector(dataSource);
		c.open(false);
		try {
			Table t = new Table(fullName);
			List<DbColInfo> dataCols = new ArrayList<>();
			for (INmePersistentColumn col : columns) {
				String colName = col.getName();
				EntityColumnType colType = col.getType();
				int colSize = col.getSize();
				this.typeMap.put(colName, colType);

				// Only the pk column is declared not null; every other entity column is nullable.
				boolean notNull = colName.equals(pkColumn);
				dataCols.add(new DbColInfo(colName, colType, colSize));

				// String sizes are given in characters but declared in bytes, e.g. size 50 with 3
				// bytes per character from the connector gives 150.
				if (colType == EntityColumnType.STRING) {
					// use byte-len instead of character
					t.addColumn(colName, DbHelper.getJavaTypeFor(colType), colSize * c.getCharBytes(), notNull);
				}
				else {
					t.addColumn(colName, DbHelper.getJavaTypeFor(colType), colSize, notNull);
				}
			}
			// xid, not the entity pk column, becomes the table's primary key.
			t.addColumn(COL_XID, Long.class);
			t.addColumn(COL_XCTID, Long.class);

			// Checked after the loop because typeMap is only complete then; a null pk column is
			// allowed and simply gets no index.
			if (pkColumn != null && typeMap.get(pkColumn) == null) {
				throw new IllegalStateException("PK column '" + pkColumn + "' not found among columns");
			}

			this.dataColumns = DbHelper.sortClobLast(c, dataCols);

			t.setPrimaryKeyColumn(COL_XID);
			// create indices at the very end, after all columns are filled!

			if (pkColumn != null) // create index for pkcolumn if it's specified
				t.addIndex(false).addComponent(pkColumn);

			// create indices
			for (String idxColumn : indexedColumns) {
				t.addIndex(false).addComponent(idxColumn);
			}

			this.tableInfo = t;
			// tableInfo is set before this call so createIndices and dropIndices later work on the
			// same definition, including its indexes.
			createTables(c, t, logger);

		}
		finally {
			// The connector is closed even when definition or creation throws.
			c.close();
		}

		// create statements
		createInsertStatement();
		// Both strings depend on dataColumns, so they can only be built after it is assigned.
		createSelectColumns();
	}

	/**
	 * Creates the indexes defined in the constructor: one on the pk column if given, plus one per
	 * indexed column.
	 */
	public void createIndices(Connector c) throws SQLException {
		c.createAllIndices(tableInfo);
	}
	public void dropIndices(Connector c) throws SQLException {
		c.dropAllIndices(tableInfo);
	}

	private void createTables(Connector c, Table table, ILogger logger) throws SQLException {
		if (!c.tableExists(table.getName())) {
			c.createTable(table);
		}
		else if (ALTER_TABLE_LEVEL.isAddColumns()) {
			c.synchronizeTable(table, ALTER_TABLE_LEVEL.isAlterColumnAlter(), logger);
		}

		// The companion table is only created when missing and is never synchronized.
		table = new Table(fullObsName);

		table.addColumn(COL_XID, Long.class);
		table.addColumn(COL_XDTID, Long.class);

		table.setPrimaryKeyColumn(COL_XID);

		if (!c.tableExists(fullObsName)) {
			c.createTable(table);
		}

	}

	private void createInsertStatement() {
		// With data columns a and b this gives "INSERT INTO L1_person (xid, xctid, a, b) values
		// (?, ?, ?, ?)": parameter 1 is xid, 2 is xctid, then the data columns in order.
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(fullName).append(" (").append(COL_XID).append(", ")
				.append(COL_XCTID);
		for (DbColInfo ci : dataColumns) {
			sb.append(", ").append(ci.name);
		}
		sb.append(") values (?, ?");
		for (int i = 0; i < dataColumns.length; i++) {
			sb.append(", ?");
		}
		sb.append(")");
		this.insertSql = sb.toString();
	}

	private void createSelectColumns() {
		StringBuilder sb = new StringBuilder();
		// The enclosing query must alias the data table as d.
		sb.append("d.").append(COL_XID);
		for (DbColInfo ci : dataColumns) {
			sb.append(", d.").append(ci.name);
		}
		this.selectColumns = sb.toString();
	}


	public EntityColumnType getColumnType(String columnName) {
		return this.typeMap.get(columnName);
	}

	@Override
	public String getName() {
		return this.name;
	}

	public String getFullName() {
		return this.fullName;
	}

	public String getFullObsName() {
		return this.fullObsName;
	}

	public String getInsertSql() {
		return this.insertSql;
	}

	public String getSelectColumns() {
		return this.selectColumns;
	}

	/**
	 * Integer-like types map to layerPrefix+"_INL_L" and STRING to layerPrefix+"_INL_S"; an
	 * unknown column or any other type throws.
	 */
	public String getInLTableName(String columnName) {
		// TODO: make specific type-l tables for each type!

		EntityColumnType type = getColumnType(columnName);
		if (type == null) {
			throw new IllegalStateException("column " + columnName + " does not exist in " + this.name);
		}

		if (type == EntityColumnType.LONG_INT || type == EntityColumnType.INTEGER || type == EntityColumnType.LONG)
			return this.layerPrefix + "_INL_L";

		if (type == EntityColumnType.STRING)
			return this.layerPrefix + "_INL_S";

		throw new IllegalStateException("Unsupported inList column type: " + type);
	}

	public DbColInfo[] getDataColumns() {
		// Returns a copy of the array, so callers cannot reorder it; the DbColInfo elements
		// themselves are shared.
		return this.dataColumns.clone();
	}

	public String getPkColumn() {
		return this.pkColumn;
	}

}
