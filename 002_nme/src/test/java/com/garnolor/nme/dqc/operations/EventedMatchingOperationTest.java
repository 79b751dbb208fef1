/*
 * Checks that an evented matching operation runs its before-run SQL and after-run SQL around a
 * delegate consolidation action. The SQL runs against a data source looked up by name through an
 * IDatabaseSupport service registered on the context. An in-memory H2 database holds a table that
 * the scripts insert into. Afterwards the test reads the rows back and checks the transaction id
 * was bound into the before-run script and the delegate ran exactly once.
 */
package com.garnolor.nme.dqc.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnolor.dqc.commons.sql.PooledDataSource;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.nme.core.exec.INmeProgressReporter;
import com.garnolor.nme.core.model.INmeConsolidationAction;
import com.garnolor.nme.core.model.INmeInstanceEntity;
import com.garnolor.nme.core.model.batch.INmeBatchInstanceAccessor;
import com.garnolor.nme.core.model.batch.INmeBatchTransaction;
import com.garnolor.nme.core.model.batch.INmeRecordHolder;
import com.garnolor.nme.core.model.op.INmeMatchingOperation;
import com.garnolor.nme.dqc.PlanTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

class EventedMatchingOperationTest {

    @TempDir
    File dir;

    @Test
    void runsTheScriptsAroundTheDelegateWithTheTransactionId() throws Exception {
        // With DB_CLOSE_DELAY=-1, H2 keeps the named in-memory database for the life of the JVM.
        // The pooled data source therefore sees the table this connection creates.
        String url = "jdbc:h2:mem:evented;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            c.createStatement().execute("create table runs (tid bigint, phase varchar(10))");
            List<String> log = new ArrayList<>();
            INmeConsolidationAction delegateAction = PlanTestSupport.fake(INmeConsolidationAction.class,
                    "execute", (Function<Object[], Object>) a -> log.add("delegate"));
            EventedMatchingOperation op = new EventedMatchingOperation();
            op.setDataSource("db");
            // The named parameter :tid is expected to receive the transaction id, which is 42
            // below.
            op.setBeforeRun("insert into runs values (:tid, 'before')");
            // The after-run script inserts a literal 0, so its row is distinguishable from the
            // before-run row.
            op.setAfterRun("insert into runs values (0, 'after')");
            op.setDelegate(PlanTestSupport.fake(INmeMatchingOperation.class, "createAction", delegateAction));
            PlanTestSupport.Context ctx = new PlanTestSupport.Context(dir);
            // The name "db" must match the name given to setDataSource above.
            ctx.registerComponentService(IDatabaseSupport.class, PlanTestSupport.fake(IDatabaseSupport.class,
                    "getDataSourceByName", new PooledDataSource("db", url, "sa", "")));
            INmeInstanceEntity party = PlanTestSupport.fake(INmeInstanceEntity.class);
            INmeConsolidationAction action = op.createAction(party, ctx);

            INmeBatchTransaction trans = PlanTestSupport.fake(INmeBatchTransaction.class, "getTransactionId", 42L,
                    "getInstanceAccessor", PlanTestSupport.fake(INmeBatchInstanceAccessor.class, "getRecordHolder",
                            PlanTestSupport.fake(INmeRecordHolder.class, "getRecordCount", 3L)));
            action.execute(trans, INmeProgressReporter.DUMMY, null);

            List<String> rows = new ArrayList<>();
            // Ordering by phase descending puts 'before' ahead of 'after', which makes the list
            // order deterministic for the assertion.
            try (ResultSet rs = c.createStatement().executeQuery("select tid, phase from runs order by phase desc")) {
                while (rs.next()) {
                    rows.add(rs.getLong(1) + ":" + rs.getString(2));
                }
            }
            assertEquals("[42:before, 0:after]", rows.toString());
            // Exactly one log entry means the delegate ran once.
            assertEquals("[delegate]", log.toString());
        }
    }
}
