/*
 * Tests the CSV persistence layer. Each test configures the factory with an output directory,
 * registers the person table, completes startup, writes inside a transaction and commits. It then
 * reads the files under out/<transactionId>/. The tests cover quoting, null fields, the metadata
 * file beside each CSV, writes through nested parallel accessors, and a layer set up from XML that
 * zips its output and is configured with a database persistence. Each test uses its own H2 name,
 * so the tests share no database state.
 */
package com.garnolor.nme.persistence.csv;

import com.garnolor.dqc.commons.metadata.MetaDataUtil;
import com.garnolor.nme.core.persistence.INmePersistenceLayer;
import com.garnolor.nme.core.persistence.INmePersistentTable;
import com.garnolor.nme.core.persistence.INmePersistentTransaction;
import com.garnolor.nme.core.persistence.INmePrivatePersistentTransaction;
import com.garnolor.nme.core.persistence.NmeSearchParameters;
import com.garnolor.nme.core.util.NmeConfigUtil;
import com.garnolor.nme.persistence.TestConfigContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvPersistenceLayerTest {

    /**
     * JUnit creates a fresh directory for each test and passes it as the context's base directory,
     * so "out" resolves inside it.
     */
    @TempDir
    File dir;

    /**
     * A person as the engine's accessors hand it to upsertRecord: the key goes in pk, not in the map.
     */
    private static Map<String, Object> person(long id, String name, int age) {
        // The key is passed to upsertRecord separately, so it is removed from the shared person
        // map.
        Map<String, Object> m = TestConfigContext.person(id, name, age);
        m.remove("id");
        return m;
    }

    @Test
    void committedTransactionLeavesCsvFile() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "csv");
        CsvPersistenceFactory f = new CsvPersistenceFactory();
        f.setDirectory("out");
        INmePersistenceLayer layer = f.createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.emptyList());
        // Tables are registered before onStartupComplete, and transactions are created only after
        // it.
        layer.onStartupComplete();

        INmePersistentTransaction tx = layer.createTransaction(false);
        // The name contains double quotes, which are escaped with a backslash inside the quoted
        // field: Ann "A" is written as "Ann \"A\"".
        tx.getTableAccessor(table).upsertRecord(null, 1L, person(1, "Ann \"A\"", 30));
        // A null name becomes an empty, unquoted field between the separators, giving 2;;40.
        tx.getTableAccessor(table).upsertRecord(null, 2L, person(2, null, 40));
        long tid = tx.getTransactionId();
        tx.commit();

        // Output lands in a folder named after the transaction id, which is why the id is read
        // from the transaction.
        File csv = new File(new File(new File(dir, "out"), String.valueOf(tid)), "person.csv");
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The header names are quoted, strings are quoted, numbers are not, and fields are
        // separated by ';'.
        assertEquals(List.of("\"id\";\"name\";\"age\"", "1;\"Ann \\\"A\\\"\";30", "2;;40"), lines);
        // The metadata file sits beside the CSV, under the name MetaDataUtil derives from
        // person.csv.
        assertTrue(new File(csv.getParentFile(), MetaDataUtil.getMdFileName("person.csv")).isFile());
    }

    @Test
    void parallelAccessorOfPrivateTransactionWritesCsvFile() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "csvParallel");
        CsvPersistenceFactory f = new CsvPersistenceFactory();
        f.setDirectory("out");
        INmePersistenceLayer layer = f.createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.emptyList());
        layer.onStartupComplete();

        INmePersistentTransaction tx = layer.createTransaction(false);
        // Even a parallel accessor of a parallel accessor writes into the outer transaction's
        // file, which appears when the outer transaction commits.
        INmePrivatePersistentTransaction nested = tx.createParallelAccessor().createParallelAccessor();
        nested.getTableAccessor(table).upsertRecord(null, 3L, person(3, "Cy", 7));
        long tid = tx.getTransactionId();
        tx.commit();

        File csv = new File(new File(new File(dir, "out"), String.valueOf(tid)), "person.csv");
        assertEquals(List.of("\"id\";\"name\";\"age\"", "3;\"Cy\";7"), Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void zipsBesideDatabaseLayerConfiguredInXml() throws Exception {
        TestConfigContext ctx = new TestConfigContext(dir, "csvZip");
        File cfg = new File(dir, "csv.xml");
        // The XML sets the output directory, turns compression on, and nests a database
        // persistence that uses data source db and table prefix c_.
        Files.write(cfg.toPath(), ("<persistenceLayer><directory>out</directory><compress>true</compress>"
                + "<persistence class=\"com.garnolor.nme.persistence.database.DbPersistenceFactory\">"
                + "<dataSource>db</dataSource><prefix>c_</prefix></persistence></persistenceLayer>").getBytes(StandardCharsets.UTF_8));
        // setUpBean fills the factory's properties from the XML file before the layer is created.
        INmePersistenceLayer layer = NmeConfigUtil.setUpBean(cfg, new CsvPersistenceFactory(), ctx).createLayer(ctx);
        INmePersistentTable table = layer.registerTable("person", TestConfigContext.personColumns(), "id", Collections.emptyList());
        layer.onStartupComplete();

        INmePersistentTransaction tx = layer.createTransaction(false);
        tx.getTableAccessor(table).upsertRecord(null, 7L, person(7, "Bo", 5));
        long tid = tx.getTransactionId();
        tx.commit();

        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(new File(new File(dir, "out"), String.valueOf(tid)), "person.csv.zip"))) {
            zip.stream().forEach(e -> entries.add(e.getName()));
            String csv = new String(zip.getInputStream(zip.getEntry("person.csv")).readAllBytes(), StandardCharsets.UTF_8);
            // Inside the zip the lines end with CRLF; in the first test readAllLines strips the
            // terminators, so they are not visible there.
            assertEquals("\"id\";\"name\";\"age\"\r\n7;\"Bo\";5\r\n", csv);
        }
        // The CSV entry comes first in the zip, followed by its metadata entry.
        assertEquals(List.of("person.csv", MetaDataUtil.getMdFileName("person.csv")), entries);

        // The same layer also answers queries after the commit: id 7 is found with the name Bo.
        INmePersistentTransaction ro = layer.createTransaction(true);
        assertEquals("Bo", ro.getTableAccessor(table).findFirst(new NmeSearchParameters("id", 7L)).getValue("name"));
        ro.close();
    }
}
