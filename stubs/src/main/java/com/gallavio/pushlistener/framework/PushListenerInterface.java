// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework;

/**
 * What the framework offers its plugins: a queue of tasks.
 */
public interface PushListenerInterface {

    /** Runs task.execute() after delay ms. */
    void executeTask(Task task, long delay) throws PushListenerException;

    /** True while a task equal to this one waits to run. */
    boolean isTaskInQueue(Task task);
}
