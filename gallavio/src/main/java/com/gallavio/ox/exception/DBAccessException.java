/*
 * Checked exception with a message and optional cause; OXEntityDAO raises it for cache database
 * failures.
 */
package com.gallavio.ox.exception;

public class DBAccessException extends Exception {

    public DBAccessException(String message) {
        super(message);
    }

    public DBAccessException(String message, Throwable t) {
        super(message, t);
    }
}
