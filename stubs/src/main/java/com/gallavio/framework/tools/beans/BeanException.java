// Stand-in for the maker's tools library (com.gallavio.framework.tools.beans).
package com.gallavio.framework.tools.beans;

public class BeanException extends Exception {

    public BeanException(String message, Throwable cause) {
        super(message, cause);
    }
}
