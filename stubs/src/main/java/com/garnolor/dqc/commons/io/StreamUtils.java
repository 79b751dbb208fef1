// Stand-in for the host's StreamUtils: stream helpers (closing without throwing).
package com.garnolor.dqc.commons.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

  private StreamUtils() {
  }

  /**
   * Closes the stream if it is not null; an error while closing is ignored.
   */
  public static void safeClose(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
        // nothing to do: the stream is given up either way
      }
    }
  }

  /**
   * Copies the rest of the input to the output; neither is closed.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    return in.transferTo(out);
  }

}
