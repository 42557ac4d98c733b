// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.TypifiedProperty;

public class WebPage extends TypifiedProperty {

    public WebPage(String value) {
        super(value);
    }

    public void setWebPageType(String type) {
        setPropertyType(type);
    }
}
