// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalDetail extends ContactDetail {

    private final Address otherAddress = new Address();
    private final Property spouse = new Property();
    private final Property children = new Property();
    private final Property birthday = new Property();
    private final Property anniversary = new Property();

    public Address getOtherAddress() {
        return otherAddress;
    }

    public String getSpouse() {
        return spouse.getPropertyValueAsString();
    }

    public void setSpouse(String value) {
        spouse.setPropertyValue(value);
    }

    public String getChildren() {
        return children.getPropertyValueAsString();
    }

    public void setChildren(String value) {
        children.setPropertyValue(value);
    }

    public String getBirthday() {
        return birthday.getPropertyValueAsString();
    }

    public void setBirthday(String value) {
        birthday.setPropertyValue(value);
    }

    public String getAnniversary() {
        return anniversary.getPropertyValueAsString();
    }

    public void setAnniversary(String value) {
        anniversary.setPropertyValue(value);
    }

    List<Property> properties() {
        List<Property> all = new ArrayList<Property>(getAddress().properties());
        all.addAll(otherAddress.properties());
        all.addAll(Arrays.asList(spouse, children, birthday, anniversary));
        return all;
    }
}
