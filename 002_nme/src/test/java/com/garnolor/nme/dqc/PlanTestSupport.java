/*
 * Test helpers for plan tests: a file writer, interface fakes built with a dynamic proxy, and a
 * configuration context over a folder. Context resolves relative paths in its folder and keeps
 * services and disposable handlers. A local context created from it shares the same service map
 * and handler list. So a service registered in any of them is visible to all, and the root's
 * dispose runs every handler added anywhere.
 */
package com.garnolor.nme.dqc;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StdOutLogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;
import com.garnolor.nme.core.INmeConfigContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Test support: a configuration context over a folder, plan files and interface fakes.
 */
public final class PlanTestSupport {

    /**
     * Only static members, so no instances.
     */
    private PlanTestSupport() {
    }

    /** Writes the file below the folder and returns its path. */
    public static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // Overwrites an existing file. The folder must already exist, otherwise Files.write
        // throws.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * A fake of the interface: each method answers the value given for its name (a Function of the
     * arguments is called), other methods answer null, false or 0.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Object... nameAnswers) {
        Map<String, Object> answers = new HashMap<>();
        // Arguments come in name/answer pairs. When a name repeats, the later answer replaces the
        // earlier one.
        for (int i = 0; i < nameAnswers.length; i += 2) {
            answers.put((String) nameAnswers[i], nameAnswers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            // Given answers are checked first, so they can override toString, equals and hashCode
            // as well.
            if (answers.containsKey(m.getName())) {
                Object a = answers.get(m.getName());
                // A Function answer receives the raw argument array, which is null for a method
                // without parameters.
                return a instanceof Function ? ((Function<Object[], Object>) a).apply(args) : a;
            }
            if (m.getName().equals("toString")) {
                return type.getSimpleName();
            }
            if (m.getName().equals("equals")) {
                // Two fakes are equal only when they are the same proxy instance.
                return proxy == args[0];
            }
            if (m.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            Class<?> r = m.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            // For example, a method returning int answers 0, and one returning String answers
            // null.
            return r == long.class ? (Object) 0L : r == int.class ? (Object) 0 : null;
        });
    }

    /** Configuration context of the folder: files resolve in it, services are registered on it. */
    public static class Context implements INmeConfigContext {
        private final File dir;
        private final Map<Class<?>, Object> services;
        private final List<IDisposableHandler> disposables;
        private final ILogger logger = new StdOutLogger("test");

        public Context(File dir) {
            this(dir, new HashMap<>(), new ArrayList<>());
        }

        /**
         * Shares the given map and list rather than copying them, which is how local contexts stay
         * linked to their root.
         */
        private Context(File dir, Map<Class<?>, Object> services, List<IDisposableHandler> disposables) {
            this.dir = dir;
            this.services = services;
            this.disposables = disposables;
        }

        @Override
        public File resolveFile(String path) {
            File f = new File(path);
            // Relative paths resolve against the folder. For example, "load.xml" with folder
            // /tmp/x gives /tmp/x/load.xml.
            return f.isAbsolute() ? f : new File(dir, path);
        }

        @Override
        public INmeConfigContext createLocalContext(File path) {
            // The local context's folder is the parent of the given file. For example,
            // /tmp/x/sub/plan.xml gives /tmp/x/sub.
            return new Context(path.getAbsoluteFile().getParentFile(), services, disposables);
        }

        @Override
        public void addDisposableHandler(IDisposableHandler disposable) {
            disposables.add(disposable);
        }

        /** Disposes what was registered. */
        public void dispose() throws Exception {
            // Handlers run in the order they were added. The list is cleared only after all of
            // them succeed, so a second dispose does nothing. If a handler throws, the later ones
            // do not run.
            for (IDisposableHandler d : disposables) {
                d.dispose();
            }
            disposables.clear();
        }

        @Override
        public String getCurrentConfigurationArtifact() {
            return dir.getPath();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getComponentService(Class<T> id) {
            // Returns null for a type that was never registered.
            return (T) services.get(id);
        }

        @Override
        public <T> void registerComponentService(Class<T> type, T component) {
            // Registering the same type again replaces the earlier component.
            services.put(type, component);
        }

        @Override
        public ILogger getLogger() {
            // The same stdout logger serves as both the logger and the main logger.
            return logger;
        }

        @Override
        public ILogger getMainLogger() {
            return logger;
        }
    }
}
