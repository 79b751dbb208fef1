/*
 * Checked engine exception whose message is built from a MessageFormat pattern and its arguments.
 */
package com.garnolor.nme.core;

import java.text.MessageFormat;

/**
 * Basic exception class with messages for engine client.
 * 
 */
public class NmeClientErrorException extends NmeException {
	private static final long serialVersionUID = 5733510008588851880L;

	public NmeClientErrorException(String message, Object... variables) {
		// The pattern is filled with the variables, for example "Row {0} invalid" with 5 gives
		// "Row 5 invalid".
		super(MessageFormat.format(message, variables));
	}

    public NmeClientErrorException(Throwable cause){
        super(cause);
    }
}
