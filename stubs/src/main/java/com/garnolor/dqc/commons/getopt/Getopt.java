// Stand-in for the host's Getopt: binds command-line options "-name=value" (a bare "-name" means
// "true") to the options bean, through the setter of each property whose getter carries
// @OptionName("name"); arguments not starting with '-' are returned as leftovers, in order.
package com.garnolor.dqc.commons.getopt;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Getopt {

  private Getopt() {
  }

  public static String[] getopt(String[] args, Object bean) throws GetoptException {
    Map<String, Method> setters = new HashMap<>();
    for (Method getter : bean.getClass().getMethods()) {
      OptionName option = getter.getAnnotation(OptionName.class);
      if (option == null) {
        continue;
      }
      String name = getter.getName();
      String property = name.startsWith("is") ? name.substring(2) : name.substring(3);
      try {
        setters.put(option.value(), bean.getClass().getMethod("set" + property, getter.getReturnType()));
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException("No setter for option " + option.value() + " in " + bean.getClass().getName(), e);
      }
    }

    List<String> leftovers = new ArrayList<>();
    for (String arg : args) {
      if (!arg.startsWith("-") || arg.length() == 1) {
        leftovers.add(arg);
        continue;
      }
      int eq = arg.indexOf('=');
      String name = eq < 0 ? arg.substring(1) : arg.substring(1, eq);
      String value = eq < 0 ? "true" : arg.substring(eq + 1);
      Method setter = setters.get(name);
      if (setter == null) {
        throw new GetoptException("Unknown option: " + name);
      }
      try {
        setter.invoke(bean, convert(value, setter.getParameterTypes()[0]));
      } catch (GetoptException e) {
        throw e;
      } catch (Exception e) {
        throw new GetoptException("Invalid value of option " + name + ": " + value, e);
      }
    }
    return leftovers.toArray(new String[0]);
  }

  private static Object convert(String value, Class<?> type) throws GetoptException {
    if (type == String.class) {
      return value;
    } else if (type == int.class || type == Integer.class) {
      return Integer.valueOf(value);
    } else if (type == long.class || type == Long.class) {
      return Long.valueOf(value);
    } else if (type == boolean.class || type == Boolean.class) {
      if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
        throw new GetoptException("Not a boolean: " + value);
      }
      return Boolean.valueOf(value);
    } else if (type == File.class) {
      return new File(value);
    }
    throw new GetoptException("Unsupported option type " + type.getName());
  }

}
