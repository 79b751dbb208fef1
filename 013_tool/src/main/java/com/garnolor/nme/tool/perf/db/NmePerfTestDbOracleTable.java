/*
 * Oracle variant of the test table. The copy is made by CREATE TABLE AS SELECT and the rows are
 * counted, both with a FULL hint on alias f that asks for a full table scan. The size is the sum
 * of the table's segment bytes in user_segments.
 */
package com.garnolor.nme.tool.perf.db;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.tool.perf.NmePerfTestRecordType;

import java.util.List;

public class NmePerfTestDbOracleTable extends NmePerfTestDbTable {

    protected NmePerfTestDbOracleTable(IDataSource dataSource, String name, List<NmePerfTestRecordType.NmePerfTestColumn> columns) {
        super(dataSource, name, columns);
    }

    @Override
    public NmePerfTestDbOracleTable runCTAS() throws Exception {
        runQuery(getSqlForCTAS());
        return new NmePerfTestDbOracleTable(dataSource, name + CTAS_SUFFIX, columns);
    }

    @Override
    public String getSqlForCTAS() {
        return "create table " + name + CTAS_SUFFIX + " as select /*+FULL(f) */ * from " + name + " f";
    }

    @Override
    public String getSqlForFTS() {
        return "select /*+FULL(f) */ count(1) from " + name + " f";
    }

    @Override
    protected String getTableSizeSql() {
        return "select sum(bytes) size_bytes from user_segments where segment_name='" + name +"'";
    }
}
