/*
 * Hands out sequential long IDs from an in-memory counter; the first call returns 1, and
 * concurrent callers each get a distinct value through the atomic increment.
 */
package com.garnolor.nme.io.memory;

import com.garnolor.nme.core.persistence.INmeIdGenerator;
import com.garnolor.nme.core.persistence.INmeIdSequence;

import java.util.concurrent.atomic.AtomicLong;

public class InMemoryIdGenerator implements INmeIdGenerator, INmeIdSequence {

    private final AtomicLong id = new AtomicLong(0);

    @Override
    public long nextValue() {
        return id.incrementAndGet();
    }
}
