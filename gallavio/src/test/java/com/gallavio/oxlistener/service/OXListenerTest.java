/*
 * Starts the whole OXListener service in-process against the seeded database. Separately, it
 * launches the main class in a child JVM with an empty config directory to check the exit code.
 */
package com.gallavio.oxlistener.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.TestEnv;
import com.gallavio.common.pim.contact.Contact;
import com.gallavio.ox.items.manager.OXContactManager;
import com.gallavio.ox.items.model.OXAccount;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The service started from the shipped config directory.
 */
public class OXListenerTest {

    private static void addContact(String user, String folder) throws Exception {
        OXAccount account = new OXAccount();
        account.setOxLogin(user);
        account.setOxPassword("secret");
        account.setModule("contacts");
        account.addFContactID(folder);
        OXContactManager manager = new OXContactManager();
        manager.setOXAccount(account);
        manager.addItem(new Contact(), new Timestamp(System.currentTimeMillis()));
    }

    @Test
    public void serviceRunsTheScheduledTaskOfEachActiveEntry() throws Exception {
        TestEnv.start();
        long lastSync = System.currentTimeMillis();
        // A 500 ms period lets scheduled runs happen well inside the ten-second wait. Bob's row is
        // then switched off, so only alice's entry is active.
        TestEnv.account(1, "alice", 1, "Y", "N", 500);
        TestEnv.account(2, "bob", 2, "Y", "N", 500);
        TestEnv.sql("update fnbl_ox_account set active = 'N' where id = 2");
        TestEnv.device(1, "alice", "phone-1", "card", lastSync);
        TestEnv.device(2, "bob", "phone-2", "card", lastSync);
        // Sleeps so that the contacts are stamped after both devices' last sync.
        Thread.sleep(5);
        addContact("alice", "103");
        // 203 is bob's contacts folder under the oxId*100+3 scheme.
        addContact("bob", "203");

        OXListener listener = new OXListener();
        listener.init();
        listener.start();
        try {
            assertTrue(TestEnv.await(() -> TestEnv.pushes.size() >= 2));
            assertTrue(TestEnv.pushes.contains("Push to user 'alice' device 'phone-1': card (text/x-vcard)"));
            assertFalse(TestEnv.pushes.stream().anyMatch(push -> push.contains("bob")));
        } finally {
            // Shuts down in finally so the scheduler does not keep adding to the shared pushes
            // list during later tests.
            listener.shutdown();
        }
    }

    @Test
    public void serviceThatCannotInitExitsWithMinusOne() throws Exception {
        // A fresh empty directory gives init no configuration to load, and the child's output goes
        // to a file there.
        File emptyConfig = Files.createTempDirectory("config").toFile();
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Dpushlistener.config.dir=" + emptyConfig, OXListener.class.getName())
                .redirectErrorStream(true).redirectOutput(new File(emptyConfig, "out")).start();
        assertTrue(main.waitFor(30, TimeUnit.SECONDS));
        // An exit status of -1 is reported as its low eight bits, which is 255.
        assertEquals(255, main.exitValue());
    }
}
