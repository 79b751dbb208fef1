/*
 * Contract for a processor that publishes the events of a session and reports progress to the
 * given reporter.
 */
package com.garnolor.nme.core.events.process;

import com.garnolor.nme.core.NmeException;
import com.garnolor.nme.core.events.INmeEventSession;
import com.garnolor.nme.core.exec.INmeProgressReporter;

public interface INmeEventProcessor<T> {

    void publish(INmeEventSession<T> session, INmeProgressReporter processListener) throws NmeException;

}
