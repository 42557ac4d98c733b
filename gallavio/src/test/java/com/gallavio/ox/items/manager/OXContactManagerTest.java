/*
 * Exercises OXContactManager on alice's account the way a sync source calls it: folder discovery,
 * adding, reading, updating, merging and removing items, state and change queries over time
 * windows, and the per-principal cache. Each test gets a fresh account and manager from setUp. The
 * OX server and its data last for the whole JVM, while TestEnv.start only empties database tables,
 * so a test that lists items clears the folder first.
 */
package com.gallavio.ox.items.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.TestEnv;
import com.gallavio.common.pim.contact.Contact;
import com.gallavio.common.pim.contact.Email;
import com.gallavio.common.pim.contact.Phone;
import com.gallavio.ox.exception.EntityException;
import com.gallavio.ox.items.model.ItemInfo;
import com.gallavio.ox.items.model.OXAccount;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The contact connector as a sync source drives it, against the OX stand-in and H2.
 */
public class OXContactManagerTest {

    private OXAccount account;
    private OXContactManager manager;

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
        account = new OXAccount();
        account.setUsername("alice");
        account.setOxLogin("alice");
        account.setOxPassword("secret");
        account.setModule("contacts");
        manager = new OXContactManager();
        // The manager works on this account object directly. Later assertions read its added,
        // updated and deleted maps and its session id after the manager has changed them.
        manager.setOXAccount(account);
    }

    private static Contact contact(String first, String last) {
        Contact c = new Contact();
        c.getName().getFirstName().setPropertyValue(first);
        c.getName().getLastName().setPropertyValue(last);
        return c;
    }

    /**
     * The 5 ms sleep puts every returned time strictly after the previous operation. For example,
     * the window from added to now() excludes Ann's creation but includes Bob's update.
     */
    private static Timestamp now() throws InterruptedException {
        Thread.sleep(5);
        return new Timestamp(System.currentTimeMillis());
    }

    @Test
    public void syncSourceWorksOnContactsAndCache() throws Exception {
        // Folder ids follow TestEnv's oxId*100 scheme: 101 tasks, 102 calendar, 103 contacts for
        // alice. The user config lists them as calendar, contacts, tasks, while the private folder
        // listing comes back in ascending order.
        assertEquals(Arrays.asList("102", "103", "101"), Arrays.asList(manager.getUserConfig()));
        String parent = manager.getPrivateFolderParentID();
        assertEquals(Arrays.asList("101", "102", "103"), manager.getPrivateFolderID(parent));
        assertTrue(manager.getAllFolders().containsAll(Arrays.asList(parent, "103")));
        assertTrue(Math.abs(manager.getBackEndTime() - System.currentTimeMillis()) < 60000);
        // Picks the contacts-module folder from the three ids, so the account has a contact folder
        // before any item call.
        account.setFContactIDS(manager.getPrivateFolderID("102", "103", "101", "contacts"));

        // Clears contacts left by earlier tests, because the OX data outlives TestEnv.start.
        // Without this, getAllItems would list more than Ann and Bob.
        manager.removeAllItems("contacts");
        Timestamp start = now();
        String ann = manager.addItem(contact("Ann", "Smith"), now());
        String bob = manager.addItem(contact("Bob", "Jones"), now());
        assertEquals(Arrays.asList(ann, bob), manager.getAllItems());
        assertEquals('N', manager.getItemState(ann, start));

        Timestamp added = now();
        Contact c = manager.getItem(bob);
        assertEquals("Bob", c.getName().getFirstName().getPropertyValueAsString());
        c.getBusinessDetail().getCompany().setPropertyValue("ACME");
        manager.updateItem(bob, c, now());
        assertEquals("ACME", manager.getItem(bob).getBusinessDetail().getCompany().getPropertyValueAsString());
        // Both contacts were created after start, so Bob still counts as new although he was also
        // updated.
        assertEquals(Arrays.asList(ann, bob), manager.getNewItems(start, now()));
        assertEquals(Arrays.asList(bob), manager.getUpdatedItems(added, now()));

        List<String> twins = manager.getTwins(contact("Ann", "Smith"));
        assertEquals(Arrays.asList(ann), twins);
        Contact client = contact("Ann", "Smith");
        Phone mobile = new Phone("+49 170 1234567");
        mobile.setPhoneType("MobileTelephoneNumber");
        client.getPersonalDetail().getPhones().add(mobile);
        client.getName().getNickname().setPropertyValue("");
        // The client copy differs from Ann only by an added mobile number and an empty nickname.
        // After the merge, the stored contact carries that number.
        assertFalse(manager.mergeItems(ann, client, now()));
        Contact merged = manager.getItem(ann);
        assertTrue(merged.getPersonalDetail().getPhones().stream().anyMatch(
                p -> "+49 170 1234567".equals(p.getPropertyValueAsString())));

        Timestamp beforeRemove = now();
        manager.removeItem(bob);
        assertEquals(Arrays.asList(ann), manager.getAllItems());
        assertEquals(Arrays.asList(bob), manager.getDeletedItems(beforeRemove, now()));
        // Bob, removed after beforeRemove, reads 'D'. Ann, untouched since before the later now(),
        // reads 'S'.
        assertEquals('D', manager.getItemState(bob, beforeRemove));
        assertEquals('S', manager.getItemState(ann, now()));

        manager.refreshCache(7, "card");
        OXAccount cached = manager.getInfoFromCache("alice", 7, "card");
        assertEquals(account.getAddedItems().keySet(), cached.getAddedItems().keySet());
        assertEquals(account.getUpdatedItems().keySet(), cached.getUpdatedItems().keySet());
        // The cache for principal 7 and source card holds the same key sets the account built,
        // with Bob as its one deletion. The write on the next line throws NotSerializableException
        // if the cached account cannot be serialized.
        assertEquals(Arrays.asList(bob), Arrays.asList(cached.getDeletedItems().keySet().toArray()));
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(cached);
        manager.removeItemsFromCache(7, "card");
        assertTrue(manager.getInfoFromCache("alice", 7, "card").getDeletedItems().isEmpty());
        manager.logout();
        assertEquals(null, account.getSessionID());
    }

    @Test
    public void malformedGuidIsRefused() throws Exception {
        // Well-formed GUIDs here have three dash-separated parts, as in "3-103-999" below. A
        // two-part id, a non-numeric last part, four parts and null each raise EntityException.
        for (String guid : new String[] {"3-103", "3-103-x", "3-103-1000-1", null}) {
            try {
                manager.getItem(guid);
                fail("accepted " + guid);
            } catch (EntityException e) {
                // expected
            }
        }
    }

    @Test
    public void emailWithNoValueIsLeftOut() throws Exception {
        account.addFContactID("103");
        Contact c = contact("Eve", "Adams");
        Email none = new Email(null);
        none.setEmailType("Email1Address");
        c.getPersonalDetail().getEmails().add(none);
        String eve = manager.addItem(c, now());
        assertTrue(manager.getItem(eve).getPersonalDetail().getEmails().stream().allMatch(e -> e.isEmpty()));
    }

    @Test(expected = EntityException.class)
    public void addingWithNoContactFolderFails() throws Exception {
        // setUp gives the account no contact folder, so there is nowhere to add to.
        manager.addItem(contact("Ann", "Smith"), now());
    }

    @Test(expected = EntityException.class)
    public void wrongPasswordFailsAtLogin() throws Exception {
        account.setOxPassword("wrong");
        manager.getUserConfig();
    }

    @Test
    public void removePreviousSyncItemsKeepsWhatIsNotOlder() throws Exception {
        for (long lastModified : new long[] {999, 1000, 1001}) {
            ItemInfo item = new ItemInfo();
            item.setGUID("3-103-" + lastModified);
            item.setLastModified(lastModified);
            account.getAddedItems().put(item.getGUID(), item);
            account.getDeletedItems().put(item.getGUID(), item);
        }
        // With cutoff 1000, only the item at 999 is older than the cutoff. It is dropped from the
        // deleted map, while 1000 and 1001 stay, and the added map also ends with two entries.
        manager.removePreviousSyncItems(new Timestamp(1000));
        assertEquals(2, account.getAddedItems().size());
        assertFalse(account.getDeletedItems().containsKey("3-103-999"));
        assertTrue(account.getDeletedItems().containsKey("3-103-1000"));
    }

    @Test
    public void checkUserInCacheAnswersInsertGetOrRefresh() throws Exception {
        // TestEnv.start in setUp emptied fnbl_ox_account, so the first answer is insert. Once
        // alice's row exists, the same last argument answers get, and a different one, 5, answers
        // refresh.
        assertEquals("insert", manager.checkUserInCache("alice", 7, "card", "1"));
        TestEnv.account(1, "alice", 1, "Y", "N", 60000);
        assertEquals("get", manager.checkUserInCache("alice", 7, "card", "1"));
        assertEquals("refresh", manager.checkUserInCache("alice", 7, "card", "5"));
    }
}
