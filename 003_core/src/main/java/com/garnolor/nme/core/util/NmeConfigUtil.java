/*
 * Helpers for loading configuration. Each assertion throws NmeConfigException when its check
 * fails, and setUpBean fills a bean from an XML file.
 */
package com.garnolor.nme.core.util;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.BeanUtil;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.nme.core.INmeConfigContext;
import com.garnolor.nme.core.NmeConfigException;

import java.io.File;
import java.text.MessageFormat;

import org.w3c.dom.Element;

public class NmeConfigUtil {
    /**
     * The errors from this method and from assertNull, assertTrue and assertNotEmpty name the
     * context's current configuration artifact and carry the message unchanged.
     */
    public static void assertNotNull(Object o, String message, INmeConfigContext ctx) throws NmeConfigException {
        if (o == null) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(), message);
        }
    }

    public static void assertNull(Object o, String message, INmeConfigContext ctx) throws NmeConfigException {
        if (o != null) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(), message);
        }
    }

    public static void assertTrue(boolean condition, String message, INmeConfigContext ctx) throws NmeConfigException {
        if (!condition) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(), message);
        }
    }

    public static void assertNotEmpty(String str, String message, INmeConfigContext ctx) throws NmeConfigException {
        // Fails when StringUtil.trimToNull returns null for the given string.
        if (StringUtil.trimToNull(str) == null) {
            throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(), message);
        }
    }

    /**
     * The message is a MessageFormat pattern with the file name as {0}. For example, "Missing {0}"
     * with "a.xml" gives "Missing a.xml". The check fails when the context resolves the name to
     * null or to something that is not a regular file.
     */
    public static void assertFileExists(String fileName, String messageString, INmeConfigContext ctx) throws NmeConfigException {
        File f =ctx.resolveFile(fileName);
        if (f != null && f.isFile())
            return;
        throw new NmeConfigException(ctx.getCurrentConfigurationArtifact(), MessageFormat.format(messageString, fileName) );
    }

    public static void assertDirectoryWritable(File dir, INmeConfigContext ctx) throws NmeConfigException {
        if(!dir.isDirectory()) {
            // Unlike the other assertions, these errors are built from the context itself, and the
            // message names the directory's absolute path.
            throw new NmeConfigException(ctx, "The specified persistence directory " + dir.getAbsolutePath() + " is not a directory.");
        }

        // Both read and write access are required, and missing either one fails.
        if(!dir.canRead() || !dir.canWrite()) {
            throw new NmeConfigException(ctx, "The specified persistence directory " + dir.getAbsolutePath() + " cannot be read or writen.");
        }
    }

    /**
     * Parses the file into a root element and passes it to BeanUtil to set up the given instance,
     * which is then returned.
     */
    public static <T> T setUpBean(File file, T instance, INmeConfigContext configCtx) throws NmeConfigException {
        try {
            Element el = XmlDomUtil.createRootElement(file);
            BeanUtil.setUpBean(instance, el);
            return instance;
        } catch(Throwable t) {
            throw new NmeConfigException(configCtx, t);
        }
    }
}
