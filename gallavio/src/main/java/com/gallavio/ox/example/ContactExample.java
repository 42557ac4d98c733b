/*
 * Drives the contact manager through one round against the OX server for a single login: it adds
 * two contacts, lists them, changes the second one's company, and reports new, updated and deleted
 * items for two time windows. It then searches twins of the first contact, merges a client copy
 * carrying a mobile number into the first twin, removes the second contact, and stores and reloads
 * the cached item maps before logging out.
 */
package com.gallavio.ox.example;

import com.gallavio.common.pim.contact.Contact;
import com.gallavio.common.pim.contact.Phone;
import com.gallavio.ox.items.manager.OXContactManager;
import com.gallavio.ox.items.model.OXAccount;

import java.sql.Timestamp;
import java.util.List;

/**
 * The contact connector as a sync source uses it, for alice on the OX server of ox.properties,
 * caching for her principal 1 and source card (stubs/run.sh example).
 */
public class ContactExample {

    private static Contact contact(String firstName, String lastName) {
        Contact c = new Contact();
        c.getName().getFirstName().setPropertyValue(firstName);
        c.getName().getLastName().setPropertyValue(lastName);
        return c;
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static void main(String[] args) throws Exception {
        OXAccount account = new OXAccount();
        account.setOxLogin("alice");
        account.setOxPassword("secret");
        account.setModule("contacts");
        OXContactManager manager = new OXContactManager();
        manager.setOXAccount(account);
        // In OXEntityDAO.getUserConfig, index 1 is the default contacts folder id, read from the
        // OX config over the HTTP API.
        account.addFContactID(manager.getUserConfig()[1]);

        // Taken before both adds, so the window from here to now spans their creation.
        Timestamp start = now();
        String ann = manager.addItem(contact("Ann", "Smith"), now());
        String bob = manager.addItem(contact("Bob", "Jones"), now());
        System.out.println("All contacts: " + manager.getAllItems());

        // Taken after both adds and before the company change, so this window holds only that
        // update.
        Timestamp added = now();
        Contact c = manager.getItem(bob);
        c.getBusinessDetail().getCompany().setPropertyValue("ACME");
        manager.updateItem(bob, c, now());
        System.out.println("New: " + manager.getNewItems(start, now()) + " updated: "
                + manager.getUpdatedItems(added, now()) + " deleted: " + manager.getDeletedItems(added, now()));

        // With no twin found, twins.get(0) throws IndexOutOfBoundsException before the merge runs.
        List<String> twins = manager.getTwins(contact("Ann", "Smith"));
        Contact client = contact("Ann", "Smith");
        Phone mobile = new Phone("+49 170 1234567");
        mobile.setPhoneType("MobileTelephoneNumber");
        client.getPersonalDetail().getPhones().add(mobile);
        System.out.println("Twins of Ann: " + twins + ", client to update after the merge: "
                + manager.mergeItems(twins.get(0), client, now()));

        manager.removeItem(bob);
        // Must use the same principal and source as the reload below, or the reload reads other
        // cached items.
        manager.refreshCache(1, "card");
        OXAccount cached = manager.getInfoFromCache("alice", 1, "card");
        System.out.println("Cached:" + cached.printNUDItems("Added") + cached.printNUDItems("Updated")
                + cached.printNUDItems("Deleted"));
        manager.logout();
    }
}
