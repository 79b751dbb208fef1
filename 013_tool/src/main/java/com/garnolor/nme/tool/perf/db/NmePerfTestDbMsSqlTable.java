/*
 * SQL Server variant of the test table. It copies with SELECT INTO, counts rows with an INDEX(0)
 * hint that makes SQL Server scan the table, and reads the size from partition statistics.
 */
package com.garnolor.nme.tool.perf.db;

import com.garnolor.dqc.commons.sql.IDataSource;
import com.garnolor.nme.tool.perf.NmePerfTestRecordType;

import java.util.List;

public class NmePerfTestDbMsSqlTable extends NmePerfTestDbTable {

    protected NmePerfTestDbMsSqlTable(IDataSource dataSource, String name, List<NmePerfTestRecordType.NmePerfTestColumn> columns) {
        super(dataSource, name, columns);
    }

    @Override
    public NmePerfTestDbMsSqlTable runCTAS() throws Exception {
        runQuery(getSqlForCTAS());
        return new NmePerfTestDbMsSqlTable(dataSource, name + CTAS_SUFFIX, columns);
    }

    @Override
    public String getSqlForCTAS() {
        return "select * into " + name + CTAS_SUFFIX + " from " + name;
    }

    @Override
    public String getSqlForFTS() {
        return "select count(1) from " + name + " WITH (INDEX(0))";
    }

    @Override
    protected String getTableSizeSql() {
        return "select (used_page_count*8000) from sys.dm_db_partition_stats WHERE object_id = OBJECT_ID('"+ name + "')";
    }
}
