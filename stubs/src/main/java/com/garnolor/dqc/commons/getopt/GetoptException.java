// Stand-in for the host's GetoptException: an option on the command line that Getopt cannot
// bind (unknown name, value of the wrong type).
package com.garnolor.dqc.commons.getopt;

public class GetoptException extends Exception {

  private static final long serialVersionUID = 1L;

  public GetoptException(String message) {
    super(message);
  }

  public GetoptException(String message, Throwable cause) {
    super(message, cause);
  }

}
