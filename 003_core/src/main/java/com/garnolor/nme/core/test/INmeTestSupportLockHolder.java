/*
 * Test-support locking keyed by an interested party, with lock, free and combined lock-and-free
 * calls.
 */
package com.garnolor.nme.core.test;

import java.util.Map;

public interface INmeTestSupportLockHolder {
    void lockAndFree(Map<String, String> lockArgs, String interested);
    void lock(String interested);
    void free(String interested);
}
