/*
 * Checked exception for the listener; each of the four constructors passes its optional message
 * and cause unchanged to Exception.
 */
package com.gallavio.oxlistener.exception;

/**
 * Signals that a generic exception has been thrown.
 */
public class OXListenerException extends Exception {

    public OXListenerException() {
        super();
    }

    public OXListenerException(String message) {
        super(message);
    }

    public OXListenerException(Throwable t) {
        super(t);
    }

    public OXListenerException(String message, Throwable t) {
        super(message, t);
    }

}
