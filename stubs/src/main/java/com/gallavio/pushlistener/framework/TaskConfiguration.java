// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework;

/**
 * The registry entry a scheduled task runs for: its id and period (ms).
 */
public class TaskConfiguration {

    private final long id;
    private final long period;

    public TaskConfiguration(long id, long period) {
        this.id = id;
        this.period = period;
    }

    public long getId() {
        return id;
    }

    public long getPeriod() {
        return period;
    }
}
