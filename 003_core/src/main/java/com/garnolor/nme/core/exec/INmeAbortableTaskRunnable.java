package com.garnolor.nme.core.exec;

/**
 * Task runnable that can also be stopped from outside through terminate.
 */
public interface INmeAbortableTaskRunnable extends INmeTaskRunnable {

    /**
     * Terminates thread - processing with error
     * @return True if termination passed, false otherwise
     */
    boolean terminate();
    
}
