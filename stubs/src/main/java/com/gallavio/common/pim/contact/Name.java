// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.Property;

import java.util.Arrays;
import java.util.List;

public class Name {

    private final Property displayName = new Property();
    private final Property firstName = new Property();
    private final Property lastName = new Property();
    private final Property middleName = new Property();
    private final Property suffix = new Property();
    private final Property salutation = new Property();
    private final Property nickname = new Property();

    public Property getDisplayName() {
        return displayName;
    }

    public Property getFirstName() {
        return firstName;
    }

    public Property getLastName() {
        return lastName;
    }

    public Property getMiddleName() {
        return middleName;
    }

    public Property getSuffix() {
        return suffix;
    }

    public Property getSalutation() {
        return salutation;
    }

    public Property getNickname() {
        return nickname;
    }

    List<Property> properties() {
        return Arrays.asList(displayName, firstName, lastName, middleName, suffix, salutation, nickname);
    }
}
