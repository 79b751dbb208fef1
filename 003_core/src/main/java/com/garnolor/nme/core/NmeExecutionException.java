package com.garnolor.nme.core;

import java.text.MessageFormat;

/**
 * Exception, when there is some problem at runtime but it is not caused by end user.
 * 
 */
public class NmeExecutionException extends NmeException {
	private static final long serialVersionUID = 5733510008588851880L;

	public NmeExecutionException(String message, Object... variables) {
		// The message is a MessageFormat pattern; the variables fill its {n} placeholders.
		super(MessageFormat.format(message, variables));
	}
}
