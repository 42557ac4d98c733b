// Stand-in for the maker's PIM library (com.gallavio.common.pim.common).
package com.gallavio.common.pim.common;

public class Property {

    private Object propertyValue;

    public Property() {
    }

    public Property(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public void setPropertyValue(Object propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getPropertyValueAsString() {
        return propertyValue == null ? null : propertyValue.toString();
    }

    /** True when the value is null or empty text. */
    public boolean isEmpty() {
        String s = getPropertyValueAsString();
        return s == null || s.length() == 0;
    }
}
