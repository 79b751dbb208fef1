/*
 * Tests the database persistence layer on H2, using data source db and table prefix nme_. The
 * first test writes five persons, then rolls back both an update and an insert. A read-only
 * transaction then checks paging, lookups, counts under conditions, and in-lists. The other tests
 * check that id generators and persistent variables carry over to a second layer on the same
 * database, and that a variable stored as null can be overwritten.
 */
package com.garnolor.nme.persistence.database;

import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmeLogicalOperator;
import com.garnolor.nme.core.persistence.NmeOrderDefinition;
import com.garnolor.nme.core.persistence.NmeRelationalCondition;
import com.garnolor.nme.core.persistence.NmeRelationalOperator;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.persistence.NmeSortType;
import com.garnolor.nme.persistence.TestConfigContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DbPersistenceLayerTest {

    @TempDir
    File dir;

    /**
     * A new layer is built on each call; passing the same context means the same H2 database is
     * used.
     */
    private INmePersistenceLayer createLayer(TestConfigContext ctx) throws Exception {
        DbPersistenceFactory f = new DbPersistenceFactory();
        f.setDataSource("db");
        f.setPrefix("nme_");
        return f.createLayer(ctx);
    }

    @Test
    void writesReadsPagesAndRollsBack() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "dbLayer");
        INmePersistenceLayer layer = createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.singleton("name"));
        layer.onStartupComplete();

        INmePersistentTransaction tx = layer.createTransaction(false);
        INmeTableAccessor acc = tx.getTableAccessor(table);
        for (long id = 1; id <= 5; id++) {
            // This writes ids 1 to 5 with names n1 to n5 and ages 21 to 25.
            acc.upsertRecord(null, id, TestConfigContext.person(id, "n" + id, 20 + (int) id));
        }
        tx.commit();

        // an update of a written record, rolled back
        INmePersistentTransaction rb = layer.createTransaction(false);
        // Here the existing key 3 is passed as the first argument, whereas the inserts pass null.
        rb.getTableAccessor(table).upsertRecord(3L, 3L, TestConfigContext.person(3, "changed", 1));
        rb.getTableAccessor(table).upsertRecord(null, 99L, TestConfigContext.person(99, "n99", 1));
        // The rollback discards both writes, as checked below: id 3 keeps the name n3 and id 99 is
        // absent.
        rb.rollback();

        INmePersistentTransaction ro = layer.createTransaction(true);
        INmeTableAccessor racc = ro.getTableAccessor(table);
        List<Object> ids = new ArrayList<>();
        // Ordered by id descending the rows are 5, 4, 3, 2, 1; skipping 1 and taking 2 leaves 4
        // and 3.
        for (INmeTableRecord r : racc.findList(NmeSearchParameters.NO_PARAMS, 1, 2, new NmeOrderDefinition("id", NmeSortType.DESC))) {
            ids.add(r.getValue("id"));
        }
        assertEquals(List.of(4L, 3L), ids);
        assertEquals("n3", racc.findFirst(new NmeSearchParameters("id", 3L)).getValue("name"));
        // n4 was written with age 20 + 4, and the value comes back as an Integer.
        assertEquals(24, racc.findFirst(new NmeSearchParameters("name", "n4")).getValue("age"));
        assertNull(racc.findFirst(new NmeSearchParameters("id", 99L)));
        assertEquals(5, racc.count(NmeSearchParameters.NO_PARAMS, false));
        // With false as the third argument, "N*" matches all five lowercase names; the default on
        // the next line matches none.
        assertEquals(5, racc.count(new NmeSearchParameters("name", new NmeRelationalCondition(NmeRelationalOperator.LIKE, "N*", false)), false));
        assertEquals(0, racc.count(new NmeSearchParameters("name", new NmeRelationalCondition(NmeRelationalOperator.LIKE, "N*")), false));
        // Only ages 24 and 25 are greater than 23.
        assertEquals(2, racc.count(new NmeSearchParameters("age", new NmeRelationalCondition(NmeRelationalOperator.GT, 23)), false));
        // With OR, either id matches, so ids 1 and 5 count 2.
        NmeSearchParameters or = new NmeSearchParameters(NmeLogicalOperator.OR).addParameter("id", 1L).addParameter("id", 5L);
        assertEquals(2, racc.count(or, false));
        // Every name is set, so an equality test against null matches no row.
        assertEquals(0, racc.count(new NmeSearchParameters("name", null), false));

        // The table now holds ids 1 to 5, with id 1 named n1, which is what assertInLists
        // requires.
        TestConfigContext.assertInLists(racc);
        ro.close();
    }

    @Test
    void idGeneratorsIncreaseAndVariablesPersist() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "dbIds");
        INmePersistenceLayer layer = createLayer(ctx);
        INmeIdGenerator gen = layer.createIdGenerator("gen");
        long a = gen.nextValue();
        long b = gen.nextValue();
        assertTrue(b > a);
        layer.getPersistentVariables().upsertValue("v", "1");
        // The second upsert replaces the first, so the stored value is "2".
        layer.getPersistentVariables().upsertValue("v", "2");

        // a second layer on the same database sees the variable and goes on above the ids given
        INmePersistenceLayer again = createLayer(ctx);
        // This is a new layer on the same H2 database, reached through the same context.
        assertEquals("2", again.getPersistentVariables().getValue("v"));
        // A generator created again under the same name continues above the values already handed
        // out.
        assertTrue(again.createIdGenerator("gen").nextValue() > b);
    }

    @Test
    void variableStoredAsNullIsUpdated() throws Exception {
        INmePersistenceLayer layer = createLayer(new TestConfigContext(dir, "dbNullVar"));
        // Getting "1" back shows that the second upsert updates the row stored with null.
        layer.getPersistentVariables().upsertValue("v", null);
        layer.getPersistentVariables().upsertValue("v", "1");
        assertEquals("1", layer.getPersistentVariables().getValue("v"));
    }
}
