// Stand-in for the maker's logging library (com.gallavio.framework.logging), over log4j.
package com.gallavio.framework.logging;

import org.apache.log4j.Logger;

public class GallavioLogger {

    private final Logger logger;

    GallavioLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isEnabledFor(org.apache.log4j.Level.ERROR);
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
