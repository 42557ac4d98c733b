// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.Property;

import java.util.Arrays;
import java.util.List;

public class Address {

    private final Property street = new Property();
    private final Property postalCode = new Property();
    private final Property city = new Property();
    private final Property state = new Property();
    private final Property country = new Property();

    public Property getStreet() {
        return street;
    }

    public Property getPostalCode() {
        return postalCode;
    }

    public Property getCity() {
        return city;
    }

    public Property getState() {
        return state;
    }

    public Property getCountry() {
        return country;
    }

    List<Property> properties() {
        return Arrays.asList(street, postalCode, city, state, country);
    }
}
