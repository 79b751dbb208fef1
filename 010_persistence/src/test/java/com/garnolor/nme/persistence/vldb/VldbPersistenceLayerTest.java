/*
 * Runs the versioned persistence layer on a SQL database reached through data source db, giving
 * each test its own context and table prefix. The tests register a person table, complete startup,
 * and then drive committed, updated, rolled-back and read-only transactions, checking what each
 * one sees and how searches and counts behave. They also check that background collection shrinks
 * the tables. The count helper reads row counts and INFORMATION_SCHEMA views on a separate
 * connection, so effects are observed from outside the layer. Other tests check that refused and
 * failing transactions give their connections back, that LIKE ignores case and EQ null matches
 * with binding off, and that a transaction can refresh its visibility.
 */
package com.garnolor.nme.persistence.vldb;

import com.garnolor.dqc.commons.sql.IConnection;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.persistence.TestConfigContext;
import com.garnolor.nme.persistence.vldb.jmx.VldbJmxStatusMXBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VldbPersistenceLayerTest {

    @TempDir
    File dir;

    /**
     * Builds a layer on data source db with table prefix v_, so the person table is stored as
     * v_person.
     */
    private INmePersistenceLayer createLayer(TestConfigContext ctx) throws Exception {
        VldbPersistenceFactory f = new VldbPersistenceFactory();
        f.setDataSource("db");
        f.setPrefix("v_");
        return f.createLayer(ctx);
    }

    /**
     * Counts rows on a non-transactional connection of the same data source, outside any layer
     * transaction. The table argument may carry a WHERE part, as the index check passes. The
     * connection is closed in finally even when the query fails.
     */
    private static long count(TestConfigContext ctx, String table) throws Exception {
        IConnection c = ctx.getComponentService(IDatabaseSupport.class).getDataSourceByName("db").getNonTransactionalConnection();
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } finally {
            c.close();
        }
    }

    /**
     * Takes one table through insert, update and rollback, then checks reads, collection, the
     * index commands and what survives a restart.
     */
    @Test
    void versionsAreVisibleByTransactionAndCollected() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "vldb");
        INmePersistenceLayer layer = createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.singleton("name"));
        layer.onStartupComplete();

        // Inserts ids 1 to 5, named n1 to n5, with ages 21 to 25.
        INmePersistentTransaction tx = layer.createTransaction(false);
        for (long id = 1; id <= 5; id++) {
            tx.getTableAccessor(table).upsertRecord(null, id, TestConfigContext.person(id, "n" + id, 20 + (int) id));
        }
        tx.commit();

        INmePersistentTransaction upd = layer.createTransaction(false);
        // The current version's xid is read first and passed to upsertRecord so that this version
        // is replaced; new rows pass null instead.
        Object xid3 = upd.getTableAccessor(table).findFirst(new NmeSearchParameters("id", 3L)).getXid();
        upd.getTableAccessor(table).upsertRecord(xid3, 3L, TestConfigContext.person(3, "three", 33));
        upd.commit();

        // Changes row 4 and adds row 99, and the rollback undoes both, so the read-only checks
        // must see neither.
        INmePersistentTransaction rb = layer.createTransaction(false);
        Object xid4 = rb.getTableAccessor(table).findFirst(new NmeSearchParameters("id", 4L)).getXid();
        rb.getTableAccessor(table).upsertRecord(xid4, 4L, TestConfigContext.person(4, "four", 44));
        rb.getTableAccessor(table).upsertRecord(null, 99L, TestConfigContext.person(99, "n99", 1));
        rb.rollback();

        INmePersistentTransaction ro = layer.createTransaction(true);
        INmeTableAccessor acc = ro.getTableAccessor(table);
        List<Object> names = new ArrayList<>();
        // Skips one row and takes three in id order, giving rows 2, 3 and 4: this shows row 3's
        // update and row 4's old name.
        for (INmeTableRecord r : acc.findList(NmeSearchParameters.NO_PARAMS, 1, 3, new NmeOrderDefinition("id", NmeSortType.ASC))) {
            names.add(r.getValue("name"));
        }
        assertEquals(List.of("n2", "three", "n4"), names);
        // The updated row is found by its new name and carries its new age.
        assertEquals(33, acc.findFirst(new NmeSearchParameters("name", "three")).getValue("age"));
        assertNull(acc.findFirst(new NmeSearchParameters("id", 99L)));
        // Five rows, not six, because row 99 was rolled back.
        assertEquals(5, acc.count(NmeSearchParameters.NO_PARAMS, true));
        // With false the match ignores case, so TH* finds only three.
        assertEquals(1, acc.count(new NmeSearchParameters("name", new NmeRelationalCondition(NmeRelationalOperator.LIKE, "TH*", false)), true));
        // The ages are 21, 22, 33, 24 and 25, so three of them exceed 23.
        assertEquals(3, acc.count(new NmeSearchParameters("age", new NmeRelationalCondition(NmeRelationalOperator.GT, 23)), true));
        NmeSearchParameters or = new NmeSearchParameters(NmeLogicalOperator.OR).addParameter("id", 1L).addParameter("id", 5L);
        assertEquals(2, acc.count(or, true));

        TestConfigContext.assertInLists(acc);
        ro.close();

        // the version superseded by the update and the rows of the rolled-back transaction go
        layer.executeOnlineCtlCommand("triggerLtc", new String[0]);
        // Polls every 50 ms for up to 20 seconds, because the test does not assume collection has
        // finished when the command returns; if time runs out, the asserts after the loop report
        // the counts.
        long deadline = System.currentTimeMillis() + 20000;
        while ((count(ctx, "v_person") != 5 || count(ctx, "v_xperson") != 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(5, count(ctx, "v_person"));
        assertEquals(0, count(ctx, "v_xperson"));
        // The status bean is registered under the layer's prefix, and its LtcCount shows at least
        // one collection run.
        ObjectName bean = new ObjectName(VldbJmxStatusMXBean.JMX_MBEAN_NAME + ",prefix=v_");
        assertTrue((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(bean, "LtcCount") >= 1);

        // the commands drop and create the indices (on id and name) of the registered tables
        String indices = "INFORMATION_SCHEMA.INDEXES WHERE TABLE_NAME = 'V_PERSON' AND INDEX_NAME LIKE 'V_PERSON_IX%'";
        layer.executeOnlineCtlCommand("dropIndices", new String[0]);
        assertEquals(0, count(ctx, indices));
        layer.executeOnlineCtlCommand("createIndices", new String[0]);
        assertEquals(2, count(ctx, indices));

        // A generated id and a variable are taken before stop; a new layer on the same context
        // must keep the variable and hand out larger ids.
        long a = layer.createIdGenerator("gen").nextValue();
        layer.getPersistentVariables().upsertValue("v", "x");
        layer.stop();
        INmePersistenceLayer again = createLayer(ctx);
        assertEquals("x", again.getPersistentVariables().getValue("v"));
        assertTrue(again.createIdGenerator("gen").nextValue() > a);
    }

    @Test
    void refusedTransactionGivesItsConnectionBack() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "vldbRefused");
        INmePersistenceLayer layer = createLayer(ctx);
        // Read-only is set before startup completes, so read-write transactions are refused.
        layer.switchToRO();
        layer.onStartupComplete();
        // Baseline of open sessions, taken after startup so that only the refusals could change
        // it.
        long sessions = count(ctx, "INFORMATION_SCHEMA.SESSIONS");
        // a read-write transaction is refused on a read-only node; each refusal hands back the
        // pooled connection it took, so no new one has to be opened
        for (int i = 0; i < 10; i++) {
            assertThrows(IllegalStateException.class, () -> layer.createTransaction(false));
        }
        assertEquals(sessions, count(ctx, "INFORMATION_SCHEMA.SESSIONS"));
        layer.stop();
    }

    /**
     * A parallel accessor whose flush fails must close its own connection.
     */
    @Test
    void failedFlushOfParallelAccessorClosesItsConnection() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "vldbParallel");
        INmePersistenceLayer layer = createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.emptyList());
        layer.onStartupComplete();
        INmePersistentTransaction tx = layer.createTransaction(false);
        tx.getTableAccessor(table).upsertRecord(null, 1L, TestConfigContext.person(1, "n1", 1));
        tx.commit();

        // the version is replaced twice, so flushing its second delete row breaks the key
        tx = layer.createTransaction(false);
        // The parallel accessor works on its own connection, which the cast to
        // VldbPrivateTransaction exposes.
        INmePrivatePersistentTransaction p = tx.createParallelAccessor();
        Object xid = p.getTableAccessor(table).findFirst(new NmeSearchParameters("id", 1L)).getXid();
        p.getTableAccessor(table).upsertRecord(xid, 1L, TestConfigContext.person(1, "a", 2));
        p.getTableAccessor(table).upsertRecord(xid, 1L, TestConfigContext.person(1, "b", 3));
        // The connection is captured before dispose so it can still be checked after the failure.
        IConnection c = ((VldbPrivateTransaction) p).getConnection();
        assertThrows(NmeException.class, p::dispose);
        assertTrue(c.isClosed());
        // The outer transaction is rolled back before the layer stops.
        tx.rollback();
        layer.stop();
    }

    /**
     * With binding off, checks that LIKE ignores case and that EQ with null finds the row whose
     * name is null.
     */
    @Test
    void inlineCommandsMatchNullAndIgnoreCase() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "vldbInline");
        VldbPersistenceFactory f = new VldbPersistenceFactory();
        f.setDataSource("db");
        f.setPrefix("w_");
        // Binding is turned off, which the test name ties to inline commands.
        f.setBinding(false);
        INmePersistenceLayer layer = f.createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.emptyList());
        layer.onStartupComplete();

        INmePersistentTransaction tx = layer.createTransaction(false);
        tx.getTableAccessor(table).upsertRecord(null, 1L, TestConfigContext.person(1, "three", 3));
        tx.getTableAccessor(table).upsertRecord(null, 2L, TestConfigContext.person(2, null, 4));
        tx.commit();

        INmePersistentTransaction ro = layer.createTransaction(true);
        INmeTableAccessor acc = ro.getTableAccessor(table);
        assertEquals(1, acc.count(new NmeSearchParameters("name", new NmeRelationalCondition(NmeRelationalOperator.LIKE, "TH*", false)), true));
        // EQ with null finds row 2, the row whose name is null, rather than nothing.
        assertEquals(2L, acc.findFirst(new NmeSearchParameters("name", new NmeRelationalCondition(NmeRelationalOperator.EQ, null))).getValue("id"));
        ro.close();
        layer.stop();
    }

    /**
     * A transaction opened before 100 commits sees none of them until updateVisibility and all of
     * them afterwards.
     */
    @Test
    void restartedTransactionSeesLaterCommits() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "vldbRestart");
        VldbPersistenceFactory f = new VldbPersistenceFactory();
        f.setDataSource("db");
        f.setPrefix("u_");
        INmePersistenceLayer layer = f.createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.emptyList());
        layer.onStartupComplete();

        // an older open transaction keeps the later commits listed one by one, enough of them for
        // the resolver to read them from its temporary table
        INmePersistentTransaction older = layer.createTransaction(false);
        // tx starts after older, while the table is still empty.
        INmePersistentTransaction tx = layer.createTransaction(false);
        assertEquals(0, tx.getTableAccessor(table).count(NmeSearchParameters.NO_PARAMS, true));
        // Each row is committed by its own transaction, giving 100 separate later commits.
        for (long id = 1; id <= 100; id++) {
            INmePersistentTransaction w = layer.createTransaction(false);
            w.getTableAccessor(table).upsertRecord(null, id, TestConfigContext.person(id, "n" + id, 1));
            w.commit();
        }
        // Refreshes tx's view, taking its count from 0 to 100.
        tx.updateVisibility();
        assertEquals(100, tx.getTableAccessor(table).count(NmeSearchParameters.NO_PARAMS, true));
        // Both transactions are rolled back before stop, tx first.
        tx.rollback();
        older.rollback();
        layer.stop();
    }
}
