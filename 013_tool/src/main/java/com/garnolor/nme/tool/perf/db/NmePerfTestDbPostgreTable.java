/*
 * PostgreSQL variant of the test table. It copies with CREATE TABLE AS SELECT, counts rows with a
 * plain count, and takes the size from pg_table_size, which excludes indexes.
 */
package com.garnolor.nme.tool.perf.db;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.tool.perf.NmePerfTestRecordType;

import java.util.List;

public class NmePerfTestDbPostgreTable extends NmePerfTestDbTable {


    protected NmePerfTestDbPostgreTable(IDataSource dataSource, String name, List<NmePerfTestRecordType.NmePerfTestColumn> columns) {
        super(dataSource, name, columns);
    }

    @Override
    public NmePerfTestDbPostgreTable runCTAS() throws Exception {
        runQuery(getSqlForCTAS());
        return new NmePerfTestDbPostgreTable(dataSource, name + CTAS_SUFFIX, columns);
    }

    @Override
    public String getSqlForCTAS() {
        return "create table " + name + CTAS_SUFFIX + " as select * from " + name + " f";
    }

    @Override
    public String getSqlForFTS() {
        return "select count(1) from " + name + " f";
    }

    @Override
    protected String getTableSizeSql() {
        return "select pg_table_size('" + name + "')";
    }

}
