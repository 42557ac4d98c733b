// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.framework;

/**
 * Names a service that runs on the framework.
 */
public class ServiceDescriptor {

    private final String name;
    private final String version;
    private final String mbeanName;

    public ServiceDescriptor(String name, String version, String mbeanName) {
        this.name = name;
        this.version = version;
        this.mbeanName = mbeanName;
    }

    @Override
    public String toString() {
        return name + " " + version + " (" + mbeanName + ")";
    }
}
