// Stand-in for the host's WebUtils: binds request parameters to a simple bean, through the
// bean's setters of the same name (String, primitives and their wrappers, enums by name);
// parameters with no such setter are left out, empty values of non-String properties too.
package com.garnolor.dqc.web.utils;

import com.garnolor.dqc.commons.util.reflect.ReflectionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class WebUtils {

    public static void parametersToSimpleBean(Map<String, String[]> parameters, Object bean) throws ReflectionException {
        for (Map.Entry<String, String[]> p : parameters.entrySet()) {
            String name = p.getKey();
            if (name.isEmpty() || p.getValue() == null || p.getValue().length == 0) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method m : bean.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                    Class<?> type = m.getParameterTypes()[0];
                    String value = p.getValue()[0];
                    if (type != String.class && value.trim().isEmpty()) {
                        break;
                    }
                    try {
                        m.invoke(bean, convert(value.trim(), type, type == String.class ? value : null));
                    } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                        throw new ReflectionException("Cannot set property " + name + " of " + bean.getClass().getName(), e);
                    }
                    break;
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String value, Class<?> type, String raw) {
        if (type == String.class) {
            return raw;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        }
        throw new IllegalArgumentException("Unsupported property type " + type.getName());
    }
}
