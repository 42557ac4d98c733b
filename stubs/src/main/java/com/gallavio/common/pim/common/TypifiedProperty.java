// Stand-in for the maker's PIM library (com.gallavio.common.pim.common).
package com.gallavio.common.pim.common;

public class TypifiedProperty extends Property {

    private String propertyType;

    public TypifiedProperty() {
    }

    public TypifiedProperty(String propertyValue) {
        super(propertyValue);
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }
}
