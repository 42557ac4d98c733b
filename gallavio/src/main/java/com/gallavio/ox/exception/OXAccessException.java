/*
 * Checked exception OXEntityDAO raises for failed HTTP calls, unreadable replies and OX error
 * replies.
 */
package com.gallavio.ox.exception;

public class OXAccessException extends Exception {

    public OXAccessException(String message) {
        super(message);
    }

    public OXAccessException(String message, Throwable t) {
        super(message, t);
    }
}
