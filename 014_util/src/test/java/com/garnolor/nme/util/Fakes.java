package com.garnolor.nme.util;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Test doubles of the engine's interfaces: a proxy answering the named methods, with a value or a function of the
 * arguments; any other method throws.
 */
public final class Fakes {

    private Fakes() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Object... nameAnswerPairs) {
        Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < nameAnswerPairs.length; i += 2) {
            answers.put((String) nameAnswerPairs[i], nameAnswerPairs[i + 1]);
        }
        return (T) Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (answers.containsKey(name)) {
                Object answer = answers.get(name);
                return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
            }
            switch (name) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return type.getSimpleName() + answers;
            default:
                throw new UnsupportedOperationException(name);
            }
        });
    }

    /**
     * A configuration context of the given file.
     */
    public static com.garnolor.nme.core.INmeConfigContext context(String artifact) {
        return of(com.garnolor.nme.core.INmeConfigContext.class, "getCurrentConfigurationArtifact", artifact);
    }
}
