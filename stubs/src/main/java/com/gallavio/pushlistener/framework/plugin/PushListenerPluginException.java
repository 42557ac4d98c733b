// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework.plugin;

public class PushListenerPluginException extends Exception {

    public PushListenerPluginException(Throwable cause) {
        super(cause);
    }
}
