// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework;

public class PushListenerException extends Exception {

    public PushListenerException(String message, Throwable cause) {
        super(message, cause);
    }
}
