// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.TypifiedProperty;

public class Note extends TypifiedProperty {

    public void setNoteType(String type) {
        setPropertyType(type);
    }
}
