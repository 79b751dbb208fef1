/*
 * Tests NmeConfigUtil. setUpBean binds an XML file into an Entity tree. Binding errors and missing
 * files raise NmeConfigException carrying the current configuration artifact name. The assert*
 * checks throw NmeConfigException with their message, prefixed by that artifact name in
 * getMessage. The configuration context is a dynamic proxy that answers only two methods. Any
 * other call throws UnsupportedOperationException and fails the test.
 */
package com.garnolor.nme.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;
import com.garnolor.nme.core.events.Entity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NmeConfigUtilTest {

    @TempDir
    Path dir;

    /** A context reading "handlers.xml", resolving names in the test directory. */
    private INmeConfigContext ctx() {
        // getCurrentConfigurationArtifact always answers "handlers.xml", and resolveFile resolves
        // a name inside the test directory.
        return (INmeConfigContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {INmeConfigContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCurrentConfigurationArtifact":
                            return "handlers.xml";
                        case "resolveFile":
                            return this.dir.resolve((String) args[0]).toFile();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private File write(String name, String xml) throws Exception {
        // Files.writeString returns the path it wrote, which is turned into the File the tests
        // pass on.
        return Files.writeString(this.dir.resolve(name), xml).toFile();
    }

    @Test
    void setUpBeanFillsNestedEntitiesArrayAndLayers() throws Exception {
        File f = write("entities.xml", "<entity>\n"
                + "  <master name='party' view='golden'>\n"
                + "    <instance name='party_src' relationshipName='sources'/>\n"
                + "    <childEntities>\n"
                + "      <entity name='address'><relationshipName>addresses</relationshipName></entity>\n"
                + "      <entity class='com.garnolor.nme.core.events.Entity' name='contact'/>\n"
                + "    </childEntities>\n"
                + "  </master>\n"
                + "</entity>\n");

        // The document's root element binds to the given Entity; its one child is the master.
        Entity root = NmeConfigUtil.setUpBean(f, new Entity(), ctx());

        assertEquals(1, root.getChildEntities().length);
        Entity master = root.getChildEntities()[0];
        // The master takes its name and view from attributes and gets the layer "master".
        assertEquals("party/golden/master", master.getName() + "/" + master.getView() + "/" + master.getLayer());
        Entity[] children = master.getChildEntities();
        assertEquals(3, children.length);
        // the instance keeps its own layer; the array items take the master layer of their parent
        assertEquals("party_src/sources/instance", children[0].getName() + "/" + children[0].getRelationshipName() + "/" + children[0].getLayer());
        // relationshipName given as a nested element binds the same way as the attribute form does
        // for the instance.
        assertEquals("address/addresses/master", children[1].getName() + "/" + children[1].getRelationshipName() + "/" + children[1].getLayer());
        // The explicit class attribute names Entity, and the item still gets the master layer.
        assertEquals("contact/master", children[2].getName() + "/" + children[2].getLayer());
    }

    @Test
    void setUpBeanReportsBindingErrorsAgainstTheArtifact() throws Exception {
        // The unknown attribute colour cannot be bound.
        File f = write("bad.xml", "<entity name='x' colour='red'/>");
        NmeConfigException e = assertThrows(NmeConfigException.class, () -> NmeConfigUtil.setUpBean(f, new Entity(), ctx()));
        assertEquals("handlers.xml", e.getConfigFileName());
        // The error names the context's artifact, handlers.xml, rather than bad.xml, and mentions
        // the unbound attribute.
        assertTrue(e.getMessage().startsWith("handlers.xml: ") && e.getMessage().contains("colour"), e.getMessage());

        File missing = this.dir.resolve("missing.xml").toFile();
        // A file that does not exist also ends in NmeConfigException.
        assertThrows(NmeConfigException.class, () -> NmeConfigUtil.setUpBean(missing, new Entity(), ctx()));
    }

    @Test
    void checksFailWithTheirMessages() throws Exception {
        INmeConfigContext ctx = ctx();
        // getMessage prefixes the artifact name to the problem.
        assertEquals("handlers.xml: name missing",
                assertThrows(NmeConfigException.class, () -> NmeConfigUtil.assertNotNull(null, "name missing", ctx)).getMessage());
        // getProblem returns the bare problem text without the prefix.
        assertEquals("set twice",
                assertThrows(NmeConfigException.class, () -> NmeConfigUtil.assertNull("a", "set twice", ctx)).getProblem());
        assertThrows(NmeConfigException.class, () -> NmeConfigUtil.assertTrue(false, "false", ctx));
        // Whitespace-only text counts as empty, while " x " passes because it has a non-blank
        // character.
        assertThrows(NmeConfigException.class, () -> NmeConfigUtil.assertNotEmpty(" \t", "blank", ctx));
        NmeConfigUtil.assertNotEmpty(" x ", "blank", ctx);

        write("plan.xml", "<plan/>");
        // The name is resolved through the context and put in place of {0} in the message.
        NmeConfigUtil.assertFileExists("plan.xml", "File {0} missing", ctx);
        Files.createDirectory(this.dir.resolve("sub"));
        // A directory fails assertFileExists, so the name must resolve to a file; the message
        // shows {0} replaced by "sub".
        assertEquals("handlers.xml: File sub missing",
                assertThrows(NmeConfigException.class, () -> NmeConfigUtil.assertFileExists("sub", "File {0} missing", ctx)).getMessage());

        File plain = this.dir.resolve("plan.xml").toFile();
        // A plain file fails the writable-directory check with "is not a directory.".
        assertTrue(assertThrows(NmeConfigException.class, () -> NmeConfigUtil.assertDirectoryWritable(plain, ctx))
                .getProblem().endsWith("plan.xml is not a directory."));
        // The test's temporary directory exists and is writable, so the check passes.
        NmeConfigUtil.assertDirectoryWritable(this.dir.toFile(), ctx);
    }
}
