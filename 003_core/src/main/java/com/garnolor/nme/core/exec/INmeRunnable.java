package com.garnolor.nme.core.exec;

import com.garnolor.nme.core.NmeException;

/**
 * General runnable which may throw {@link NmeException}.
 * 
 */
public interface INmeRunnable {
    
    /**
     * Like Runnable, but run may throw NmeException.
     */
    void run() throws NmeException;
}
