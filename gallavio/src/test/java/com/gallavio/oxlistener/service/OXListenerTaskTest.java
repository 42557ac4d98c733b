/*
 * Runs one OXListenerTask, built from the shipped OXListenerTask.xml bean, for account 1 after a
 * contact is added through OXContactManager. It then checks the log lines that TestEnv collects as
 * pushes. Each test seeds the account row and a device's last sync of a source, so the cases
 * differ only in timing, device name, source and the push_contacts flag.
 */
package com.gallavio.oxlistener.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallavio.TestEnv;
import com.gallavio.common.pim.contact.Contact;
import com.gallavio.framework.tools.beans.BeanTool;
import com.gallavio.ox.items.manager.OXContactManager;
import com.gallavio.ox.items.model.OXAccount;
import com.gallavio.oxlistener.plugin.KeyAccount;
import com.gallavio.pushlistener.service.config.PushListenerConfiguration;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The push engine as the service runs it: the task of the shipped bean, on a notification for
 * account 1 (alice), against the OX stand-in and H2.
 */
public class OXListenerTaskTest {

    private long lastSync;
    private OXContactManager manager;

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
        // The sleeps on both sides make lastSync strictly later than earlier writes and strictly
        // earlier than the contact each test adds.
        Thread.sleep(5);
        lastSync = System.currentTimeMillis();
        Thread.sleep(5);
        OXAccount account = new OXAccount();
        account.setOxLogin("alice");
        account.setOxPassword("secret");
        account.setModule("contacts");
        account.addFContactID("103");
        manager = new OXContactManager();
        manager.setOXAccount(account);
    }

    private void execute() throws Exception {
        // A fresh bean is built for each run, keyed by id 1, which is the id every test gives the
        // account row.
        OXListenerTask task = (OXListenerTask) BeanTool.getBeanTool(PushListenerConfiguration.getConfigPath())
                .getNewBeanInstance("OXListenerTask.xml");
        KeyAccount key = new KeyAccount();
        key.setId(1);
        task.setKey(key);
        task.execute();
    }

    private void addContact() throws Exception {
        Contact c = new Contact();
        c.getName().getFirstName().setPropertyValue("Ann");
        manager.addItem(c, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * The pushes of a contact added on OX after the last sync of the source by the device.
     */
    private List<String> pushesOfNewContact(String pushContacts, String device, String source) throws Exception {
        TestEnv.account(1, "alice", 1, pushContacts, "Y", 60000);
        TestEnv.device(1, "alice", device, source, lastSync);
        addContact();
        execute();
        // Returns the shared list itself, which TestEnv.start clears before each test.
        return TestEnv.pushes;
    }

    @Test
    public void contactAddedAfterLastSyncIsPushed() throws Exception {
        assertEquals(Arrays.asList("Push to user 'alice' device 'phone-1': card (text/x-vcard)"),
                pushesOfNewContact("Y", "phone-1", "card"));
    }

    @Test
    public void changesBeforeLastSyncAreNotPushed() throws Exception {
        TestEnv.account(1, "alice", 1, "Y", "Y", 60000);
        addContact();
        // Here the device's last sync is taken after the contact was added, so the change falls
        // before it and nothing is pushed.
        Thread.sleep(5);
        TestEnv.device(1, "alice", "phone-1", "card", System.currentTimeMillis());
        execute();
        assertTrue(TestEnv.pushes.isEmpty());
    }

    @Test
    public void connectorsOwnWritesAreNotPushed() throws Exception {
        TestEnv.account(1, "alice", 1, "Y", "Y", 60000);
        TestEnv.device(1, "alice", "phone-1", "card", lastSync);
        addContact();
        // Recording the add in the cache for principal 1 and source card marks it as the
        // connector's own write, which the task then skips.
        manager.refreshCache(1, "card");
        execute();
        assertTrue(TestEnv.pushes.isEmpty());
    }

    @Test
    public void excludedDeviceGetsNoPush() throws Exception {
        // Same flow as the first test with only the device name changed, so the empty result rests
        // on the configured exclusion matching nopush-1.
        assertTrue(pushesOfNewContact("Y", "nopush-1", "card").isEmpty());
    }

    @Test
    public void sifDeviceIsToldItsSifSource() throws Exception {
        assertEquals(Arrays.asList("Push to user 'alice' device 'sif-1': scard (text/x-s4j-sifc)"),
                pushesOfNewContact("Y", "sif-1", "scard"));
    }

    @Test
    public void accountWithoutContactPushGetsNoneForContacts() throws Exception {
        assertTrue(pushesOfNewContact("N", "phone-1", "card").isEmpty());
    }
}
