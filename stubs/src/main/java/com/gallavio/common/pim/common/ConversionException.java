// Stand-in for the maker's PIM library (com.gallavio.common.pim.common).
package com.gallavio.common.pim.common;

public class ConversionException extends Exception {

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
