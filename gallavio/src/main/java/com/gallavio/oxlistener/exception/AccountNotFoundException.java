package com.gallavio.oxlistener.exception;

/**
 * Signals that no OX account matches the given id or OX identifier.
 */
public class AccountNotFoundException extends OXListenerException {

    public AccountNotFoundException(String message) {
        super(message);
    }

    public AccountNotFoundException(String message, Throwable t) {
        super(message, t);
    }
}
