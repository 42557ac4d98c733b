// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework.plugin;

import com.gallavio.pushlistener.framework.PushListenerInterface;

/**
 * A plugin the framework builds from its bean file, hands the PushListenerInterface and, when
 * enabled, runs startPlugin in a thread of its own.
 */
public abstract class PushListenerPluginAdapter {

    public abstract void startPlugin() throws PushListenerPluginException;

    public abstract void stopPlugin();

    public abstract void setPushListenerInterface(PushListenerInterface pushListenerInterface);

    public abstract boolean isEnabled();
}
