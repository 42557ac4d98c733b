// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * What the personal and the business details of a contact both hold.
 */
public abstract class ContactDetail {

    private final Address address = new Address();
    private final List<WebPage> webPages = new ArrayList<WebPage>();
    private final List<Phone> phones = new ArrayList<Phone>();
    private final List<Email> emails = new ArrayList<Email>();

    public Address getAddress() {
        return address;
    }

    public List<WebPage> getWebPages() {
        return webPages;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public List<Email> getEmails() {
        return emails;
    }
}
