// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.TypifiedProperty;

public class Email extends TypifiedProperty {

    public Email(String value) {
        super(value);
    }

    public void setEmailType(String type) {
        setPropertyType(type);
    }
}
