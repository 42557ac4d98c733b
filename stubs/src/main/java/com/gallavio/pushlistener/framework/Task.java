// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework;

public interface Task {

    void execute() throws TaskException;
}
