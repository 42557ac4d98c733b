/*
 * Checked exception carrying a message and, optionally, the cause it wraps.
 */
package com.gallavio.ox.exception;

public class EntityException extends Exception {

    public EntityException(String message) {
        super(message);
    }

    public EntityException(String message, Throwable t) {
        super(message, t);
    }
}
