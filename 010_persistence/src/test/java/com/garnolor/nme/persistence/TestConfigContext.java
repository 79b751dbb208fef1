/*
 * Supplies an INmeConfigContext for the persistence tests, together with shared helpers for the
 * person table. The constructor registers a pooled database support under IDatabaseSupport, and
 * getComponentService later hands it to the layers. That support holds one data source, "db",
 * which points at an in-memory H2 database named by h2Name. Relative file paths resolve against
 * the base directory. The static helpers build the person columns and rows, and assertInLists
 * checks in-list lookups against a table already filled with ids 1 to 5.
 */
package com.garnolor.nme.persistence;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.dqc.commons.sql.PooledDatabaseSupport;
import com.garnolor.dqc.commons.sql.util.IDatabaseSupport;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.model.batch.INmeOrderedInList;
import com.garnolor.nme.core.model.batch.INmeUnorderedInList;
import com.garnolor.nme.core.model.EntityColumnType;
import com.garnolor.nme.core.persistence.INmePersistentColumn;
import com.garnolor.nme.core.persistence.INmeTableAccessor;
import com.garnolor.nme.core.persistence.INmeTableRecord;
import com.garnolor.nme.core.persistence.NmePersistentColumnImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Config context of the persistence tests: files resolve against a base directory, and the
 * database support holds one in-process H2 database named "db". With the tests' table and
 * checks shared by the layers' tests.
 */
public class TestConfigContext implements INmeConfigContext {

    private final File baseDir;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final ILogger logger = new StdOutLogger("test");

    public TestConfigContext(File baseDir, String h2Name) {
        this.baseDir = baseDir;
        PooledDatabaseSupport dbSupport = new PooledDatabaseSupport();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive even after every connection closes,
        // so a second layer built on the same context sees the first layer's data. Each test
        // passes its own h2Name so that tests share no tables.
        dbSupport.registerDataSource("db", "jdbc:h2:mem:" + h2Name + ";DB_CLOSE_DELAY=-1", "sa", "");
        services.put(IDatabaseSupport.class, dbSupport);
    }

    /**
     * The columns of the tests' table: id (LONG_INT), name (STRING 50), age (INTEGER).
     */
    public static List<INmePersistentColumn> personColumns() {
        // Arrays.asList alone gives a fixed-size list, so it is wrapped in a new ArrayList to give
        // each caller its own modifiable copy.
        return new ArrayList<>(Arrays.asList(new NmePersistentColumnImpl("id", EntityColumnType.LONG_INT),
                new NmePersistentColumnImpl("name", EntityColumnType.STRING, 50),
                new NmePersistentColumnImpl("age", EntityColumnType.INTEGER)));
    }

    /**
     * The keys match the column names; id is boxed as a Long and age as an Integer, which is why
     * the assertions compare against values such as 5L and 24.
     */
    public static Map<String, Object> person(long id, String name, int age) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("age", age);
        return m;
    }

    /**
     * Checks the in-lists of a person table holding ids 1 to 5, id 1 named n1: ordered, the matched
     * records by request position; unordered, the matched records and the table's records not
     * requested.
     */
    public static void assertInLists(INmeTableAccessor acc) throws NmeException {
        // The requests are 5, 42 and 2, and matches are read by request position: index 0 finds id
        // 5, index 1 (42, which is not in the table) gives null, and index 2 finds id 2.
        INmeOrderedInList<INmeTableRecord> inl = acc.createOrderedInList("id", null, null);
        for (long id : new long[]{5, 42, 2}) {
            inl.addRequest(id);
        }
        INmeOrderedInList.INmeMatchedInList<INmeTableRecord> matched = inl.getMatched(true);
        assertEquals(5L, matched.getFirstItem(0).getValue("id"));
        assertNull(matched.getFirstItem(1));
        assertEquals(2L, matched.getFirstItem(2).getValue("id"));
        inl.dispose();
        INmeUnorderedInList<INmeTableRecord> uinl = acc.createUnorderedInList("name", null);
        uinl.addRequest("n1");
        uinl.addRequest("nobody");
        List<Object> found = new ArrayList<>();
        // Of the two names requested only n1 exists, so the matched records hold just id 1 and
        // "nobody" adds nothing.
        uinl.getMatched().forEach(r -> found.add(r.getValue("id")));
        assertEquals(List.of(1L), found);
        // The unmatched records are the table's rows that were not requested, ids 2 to 5, so found
        // grows from 1 entry to 5.
        uinl.getUnmatched().forEach(found::add);
        assertEquals(5, found.size());
        uinl.dispose();
    }

    @Override
    public <T> T getComponentService(Class<T> id) {
        // Class.cast returns null when no service is registered for the type, so callers get null
        // rather than an exception.
        return id.cast(services.get(id));
    }

    @Override
    public <T> void registerComponentService(Class<T> type, T component) {
        services.put(type, component);
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public ILogger getMainLogger() {
        return logger;
    }

    @Override
    public File resolveFile(String path) {
        File f = new File(path);
        // An absolute path passes through unchanged, while a relative one such as "out" becomes
        // baseDir/out.
        return f.isAbsolute() ? f : new File(baseDir, path);
    }

    @Override
    public INmeConfigContext createLocalContext(File path) {
        // The local context is this same object, so any local context shares the services and the
        // base directory.
        return this;
    }

    /**
     * Handlers are not kept, so nothing is disposed through this context.
     */
    @Override
    public void addDisposableHandler(IDisposableHandler disposable) {
    }

    @Override
    public String getCurrentConfigurationArtifact() {
        return "test";
    }
}
