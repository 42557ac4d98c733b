package com.gallavio.ox.items.model;

import java.io.Serializable;

/**
 * This class contains information about the PIM item needed by Gallavio Core
 */
public class ItemInfo implements Serializable {

    private String GUID = null;
    /**
     * In milliseconds, compared with Timestamp.getTime() when cache entries are pruned; it is 0
     * until set.
     */
    private long lastModified = 0;


    public String getGUID() {
        return GUID;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setGUID(String _GUID) {
        this.GUID = _GUID;
    }

    public void setLastModified(long _lastModified) {
        this.lastModified = _lastModified;
    }

}
