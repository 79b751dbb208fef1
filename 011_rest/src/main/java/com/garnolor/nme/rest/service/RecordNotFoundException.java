package com.garnolor.nme.rest.service;

import com.garnolor.nme.core.NmeClientErrorException;

/**
 * Thrown when a record to edit or delete does not exist; a client error, so it leaves the task
 * unchanged.
 */
public class RecordNotFoundException extends NmeClientErrorException {
    private static final long serialVersionUID = 1L;

    public RecordNotFoundException(String message, Object... variables) {
        // The message and its variables pass unchanged to the client-error base class.
        super(message, variables);
    }
}
