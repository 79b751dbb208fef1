// Stand-in for the host's BeanUtil: binds XML configuration to beans. The element is the bean;
// each attribute and each child element sets the bean property of the same name through its
// setter. Simple values (String, primitives and their wrappers, BigDecimal, BigInteger, File,
// enums by name) are the attribute value or the element's trimmed text. A bean property is
// filled from its element: the class named in class="fully.qualified.Name" or, without it, the
// property's declared type (which must then be concrete). An array property is one element
// holding one element per item (the item element names are free), each item built the same way.
// A bean property with a getter and no setter is filled in place. A name that matches no
// property is an error. The attribute "class" and namespace declarations are not properties.
package com.garnolor.dqc.commons.util.reflect;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Binding of XML elements to beans.
 */
public class BeanUtil {

    private static final String CLASS_ATTR = "class";

    /**
     * Sets the bean's properties from the element's attributes and child elements.
     */
    public static void setUpBean(Object bean, Element element) throws Exception {
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            String name = localName(attr);
            if (CLASS_ATTR.equals(name) || "xmlns".equals(name) || "xmlns".equals(attr.getPrefix())) {
                continue;
            }
            Method setter = findSetter(bean.getClass(), name);
            setter.invoke(bean, convertSimple(setter.getParameterTypes()[0], attr.getValue(), name));
        }
        for (Element child : childElements(element)) {
            String name = localName(child);
            Method getter = findGetter(bean.getClass(), name);
            if (getter != null && !hasSetter(bean.getClass(), name) && getter.invoke(bean) != null) {
                // a nested bean without a setter is filled in place
                setUpBean(getter.invoke(bean), child);
                continue;
            }
            Method setter = findSetter(bean.getClass(), name);
            setter.invoke(bean, createValue(setter.getParameterTypes()[0], child));
        }
    }

    /**
     * Builds an array of the given item type from the element's child elements, one item each.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] setUpArray(Class<T> itemType, Element element) throws Exception {
        List<Element> items = childElements(element);
        Object array = Array.newInstance(itemType, items.size());
        for (int i = 0; i < items.size(); i++) {
            Array.set(array, i, createValue(itemType, items.get(i)));
        }
        return (T[]) array;
    }

    private static Object createValue(Class<?> type, Element element) throws Exception {
        if (type.isArray()) {
            return setUpArray(type.getComponentType(), element);
        }
        if (isSimple(type)) {
            return convertSimple(type, element.getTextContent().trim(), localName(element));
        }
        Class<?> cls = type;
        String className = element.getAttribute(CLASS_ATTR);
        if (!className.isEmpty()) {
            cls = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
            if (!type.isAssignableFrom(cls)) {
                throw new IllegalArgumentException("Class " + className + " of element " + localName(element) + " is not a " + type.getName());
            }
        } else if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            throw new IllegalArgumentException("Element " + localName(element) + " must name its class (attribute class) for type " + type.getName());
        }
        Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object bean = ctor.newInstance();
        setUpBean(bean, element);
        return bean;
    }

    private static boolean isSimple(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class || type == File.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertSimple(Class<?> type, String text, String name) {
        if (type == String.class) {
            return text;
        }
        if (!isSimple(type)) {
            throw new IllegalArgumentException("Property " + name + " of type " + type.getName() + " cannot be given as text");
        }
        String s = text.trim();
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, s);
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(s);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(s);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(s);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(s);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(s);
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(s);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(s);
        } else if (type == char.class || type == Character.class) {
            if (s.length() != 1) {
                throw new IllegalArgumentException("Property " + name + " takes one character, not '" + s + "'");
            }
            return s.charAt(0);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(s);
        } else if (type == BigInteger.class) {
            return new BigInteger(s);
        } else if (type == File.class) {
            return new File(s);
        }
        throw new IllegalArgumentException("Property " + name + " of type " + type.getName() + " cannot be given as text");
    }

    private static Method findSetter(Class<?> cls, String property) {
        String setterName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                // beans may be nested classes that are not public
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException("Class " + cls.getName() + " has no property " + property);
    }

    private static boolean hasSetter(Class<?> cls, String property) {
        String setterName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1) {
                return true;
            }
        }
        return false;
    }

    private static Method findGetter(Class<?> cls, String property) {
        try {
            Method m = cls.getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1));
            m.setAccessible(true);
            return isSimple(m.getReturnType()) || m.getReturnType().isArray() ? null : m;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static List<Element> childElements(Element element) {
        List<Element> ret = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
