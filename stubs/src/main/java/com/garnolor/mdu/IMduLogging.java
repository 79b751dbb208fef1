// Stand-in for the host matching engine's IMduLogging: debug output of the matching engine.
package com.garnolor.mdu;

public interface IMduLogging {

    void dbg(String message);

    void dbg(String message, long value);
}
