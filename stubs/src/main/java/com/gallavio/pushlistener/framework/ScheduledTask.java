// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework;

/**
 * A task the framework runs every period for one registry entry.
 */
public interface ScheduledTask extends Task {

    void configure(TaskConfiguration conf) throws TaskException;

    long getPeriod();

    void shutdown() throws TaskException;
}
