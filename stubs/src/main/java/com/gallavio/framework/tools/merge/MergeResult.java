// Stand-in for the maker's tools library (com.gallavio.framework.tools.merge).
package com.gallavio.framework.tools.merge;

/**
 * Tells which side of a merge changed: A is the merging object, B the other one.
 */
public class MergeResult {

    private boolean setARequired;
    private boolean setBRequired;

    public void setARequired() {
        setARequired = true;
    }

    public void setBRequired() {
        setBRequired = true;
    }

    public boolean isSetARequired() {
        return setARequired;
    }

    public boolean isSetBRequired() {
        return setBRequired;
    }

    @Override
    public String toString() {
        return "[setARequired: " + setARequired + ", setBRequired: " + setBRequired + "]";
    }
}
