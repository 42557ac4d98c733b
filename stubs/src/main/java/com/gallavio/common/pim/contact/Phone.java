// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.TypifiedProperty;

public class Phone extends TypifiedProperty {

    public Phone(String value) {
        super(value);
    }

    public void setPhoneType(String type) {
        setPropertyType(type);
    }
}
