// Stand-in for the host's ListMap: a map that keeps its entries in insertion order.
package com.garnolor.dqc.commons.util;

import java.util.LinkedHashMap;

/**
 * Map keeping its entries in the order they were first put.
 */
public class ListMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
