// Stand-in for the maker's logging library (com.gallavio.framework.logging), over log4j.
package com.gallavio.framework.logging;

public class GallavioLoggerFactory {

    public static GallavioLogger getLogger(String name) {
        return new GallavioLogger(name);
    }
}
