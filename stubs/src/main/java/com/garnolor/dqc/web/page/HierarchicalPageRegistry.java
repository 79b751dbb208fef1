// Stand-in for the host's HierarchicalPageRegistry: the child steps of each page step class, by
// path segment.
package com.garnolor.dqc.web.page;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HierarchicalPageRegistry {

    private static final HierarchicalPageRegistry INSTANCE = new HierarchicalPageRegistry();

    private final Map<Class<?>, Map<String, HierarchicalPageStepBase>> steps = new ConcurrentHashMap<>();

    public static HierarchicalPageRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a child step; a step registered again under the same parent and path replaces the
     * earlier one.
     */
    public synchronized void addStep(Class<? extends HierarchicalPageStepBase> parentStep, String path, HierarchicalPageStepBase step) {
        steps.computeIfAbsent(parentStep, k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(path, step);
    }

    /** @return the child step of the parent step class under the path, or null */
    public HierarchicalPageStepBase getStep(Class<?> parentStep, String path) {
        Map<String, HierarchicalPageStepBase> children = steps.get(parentStep);
        return children == null ? null : children.get(path);
    }

    /** @return the child steps of the step class by path, in the order registered */
    public Map<String, HierarchicalPageStepBase> getChildren(Class<?> parentStep) {
        Map<String, HierarchicalPageStepBase> children = steps.get(parentStep);
        return children == null ? Collections.emptyMap() : new LinkedHashMap<>(children);
    }
}
