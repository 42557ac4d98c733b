package com.gallavio.ox.items.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the OX items: the size limit of each field, registered by the subclasses.
 */
public abstract class OXEntity {

    protected static final Map<String, Integer> DIM = new HashMap<String, Integer>();

    /**
     * The size limit of the field; a field without a limit is never cut.
     */
    public int maxSizeOf(String key) {
        Integer dim = DIM.get(key);
        return dim == null ? Integer.MAX_VALUE : dim;
    }
}
