/*
 * Checked exception raised when ox.properties cannot be read or lacks ox.url.
 */
package com.gallavio.ox.exception;

public class OXConfigException extends Exception {

    public OXConfigException(String message) {
        super(message);
    }

    public OXConfigException(String message, Throwable t) {
        super(message, t);
    }
}
