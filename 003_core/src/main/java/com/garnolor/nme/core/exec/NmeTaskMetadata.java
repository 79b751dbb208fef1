/*
 * Describes a task by its name, type id and task type, plus an optional source and model; these
 * fields are final. Two lock-name sets are filled afterwards through addSharedLock and
 * addExclusiveLock, for example by a task locker. A name can be in only one of the two sets.
 */
package com.garnolor.nme.core.exec;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NmeTaskMetadata {

    public static enum NmeTaskType{
        BATCH_EXPORT,
        BATCH_LOAD,
        RW_WS;

        /**
         * Only BATCH_LOAD and BATCH_EXPORT count as batch; RW_WS does not.
         */
        public boolean isBatch() {
            return this == BATCH_LOAD || this == BATCH_EXPORT;
        }
    }

    private final String name;
    private final String typeName;
    private final NmeTaskType type;
    private final NmeTaskSource taskSource;
    private final String model;

    private final Set<String> sharedLocks = new HashSet<>();
    private final Set<String> exclusiveLocks = new HashSet<>();

    /**
     * The short form leaves taskSource and model null, so getTaskSource and getModel return null
     * for such tasks.
     */
    public NmeTaskMetadata(String name, String typeName, NmeTaskType type) {
        this.name = name;
        this.typeName = typeName;
        this.type = type;
        this.taskSource = null;
        this.model = null;
    }

    
    public NmeTaskMetadata(String name, String typeName, NmeTaskType type, NmeTaskSource taskSource, String model) {
        this.name = name;
        this.typeName = typeName;
        this.type = type;
        this.taskSource = taskSource;
        this.model = model;
    }

    /**
     * Asking for an exclusive lock on a name already held as shared throws. Repeating a lock of
     * the same kind is harmless, because the set ignores duplicates.
     */
    public void addExclusiveLock(String name) {
        if (sharedLocks.contains(name)) {
            throw new IllegalStateException("Both shared and exclusive lock requested for " + name);
        }

        exclusiveLocks.add(name);
    }

    public void addSharedLock(String name) {
        if (exclusiveLocks.contains(name)) {
            throw new IllegalStateException("Both shared and exclusive lock requested for " + name);
        }

        sharedLocks.add(name);
    }

    /**
     * Gets name of this task
     */
    public String getName() {
        return name;
    }

    /**
     * Gets type ID of this task
     */
    public String getTypeId() {
        return typeName;
    }

     /**
     * Gets type of this task (batch export, batch load etc.)
     */
    public NmeTaskType getType() {
        return type;
    }

     /**
     * model of this task
     */
    public String getModel() {
        return model;
    }

    /**
     * Gets task source of this task
     */
    public NmeTaskSource getTaskSource() {
        return taskSource;
    }

    /**
     * Returns a read-only view, not a copy, so it still shows locks added later.
     */
    public Set<String> getSharedLocks() {
        return Collections.unmodifiableSet(sharedLocks);
    }

    public Set<String> getExclusiveLocks() {
        return Collections.unmodifiableSet(exclusiveLocks);
    }
}
