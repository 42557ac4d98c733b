package com.gallavio.oxlistener.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavio.TestEnv;
import com.gallavio.framework.tools.beans.BeanTool;
import com.gallavio.oxlistener.service.OXListenerTask;
import com.gallavio.pushlistener.framework.PushListenerException;
import com.gallavio.pushlistener.framework.PushListenerInterface;
import com.gallavio.pushlistener.framework.ServiceDescriptor;
import com.gallavio.pushlistener.framework.Task;
import com.gallavio.pushlistener.service.PushListener;
import com.gallavio.pushlistener.service.config.PushListenerConfiguration;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The UDP path as the service runs it: the plugin of the shipped bean, started, hands the
 * framework's PushListenerInterface the tasks of the notifications sent to its port.
 */
public class UDPReaderPluginTest {

    private static final String SEP = "\u0001";
    private static final List<Task> tasks = new CopyOnWriteArrayList<Task>();
    private static MulticastSocket group;
    private static UDPReaderPlugin plugin;
    private static Thread pluginThread;

    @BeforeClass
    public static void startPlugin() throws Exception {
        TestEnv.start();
        group = new MulticastSocket(9982);
        group.joinGroup(InetAddress.getByName("239.255.13.37"));
        group.setSoTimeout(15000);
        PushListener framework = new PushListener(new ServiceDescriptor("test", "0", "test")) {
            @Override
            public void executeTask(Task task, long delay) throws PushListenerException {
                tasks.add(task);
                super.executeTask(task, delay);
            }
        };
        framework.init();
        plugin = (UDPReaderPlugin) BeanTool.getBeanTool(PushListenerConfiguration.getConfigPath())
                .getNewBeanInstance("UDPReaderPlugin.xml");
        plugin.setPushListenerInterface(framework);
        pluginThread = new Thread(() -> {
            try {
                plugin.startPlugin();
            } catch (Exception e) {
                // stopped
            }
        });
        pluginThread.start();
    }

    @AfterClass
    public static void stopPlugin() {
        plugin.stopPlugin();
        pluginThread.interrupt();
        group.close();
    }

    @Before
    public void setUp() throws Exception {
        TestEnv.start();
        tasks.clear();
    }

    private static Task taskFor(long accountId) {
        KeyAccount key = new KeyAccount();
        key.setId(accountId);
        OXListenerTask task = new OXListenerTask();
        task.setKey(key);
        return task;
    }

    private static void send(String packet) throws Exception {
        byte[] data = packet.getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 9981));
        }
    }

    private static String notification(String magic, String action, long oxIdentifier, String end) {
        String request = action + SEP + "103" + SEP + "3" + SEP + "1" + SEP + oxIdentifier + end;
        return magic + SEP + request.length() + SEP + request;
    }

    /** Sends a valid notification for the account and waits for its task, so all sent before it are read. */
    private static void sendAndAwait(long oxIdentifier, long accountId) throws Exception {
        send(notification("1337", "3", oxIdentifier, SEP));
        assertTrue(TestEnv.await(() -> tasks.contains(taskFor(accountId))));
    }

    @Test
    public void notificationBecomesOneTaskWhileItWaits() throws Exception {
        TestEnv.account(11, "alice", 1, "Y", "N", 60000);
        TestEnv.account(12, "bob", 2, "Y", "N", 60000);
        sendAndAwait(1, 11);
        send(notification("1337", "3", 1, SEP));
        sendAndAwait(2, 12);
        assertEquals(Arrays.asList(taskFor(11), taskFor(12)), tasks);
    }

    @Test
    public void registrationArrivesOnTheGroup() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        group.receive(packet);
        String request = "4" + SEP + "127.0.0.1" + SEP + "9981" + SEP;
        assertEquals("1337" + SEP + request.length() + SEP + request,
                new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
    }

    @Test
    public void malformedNotificationsGiveNoTask() throws Exception {
        TestEnv.account(13, "carol", 3, "Y", "N", 60000);
        TestEnv.account(14, "dave", 4, "Y", "N", 60000);
        send(notification("1338", "3", 3, SEP));
        send(notification("1337", "4", 3, SEP));
        send(notification("1337", "3", 4, ""));
        assertTrue(TestEnv.await(() -> tasks.contains(taskFor(14))));
        assertEquals(Arrays.asList(taskFor(14)), tasks);
    }

    @Test
    public void clusterOfTwoTakesOnlyItsShare() throws Exception {
        TestEnv.account(21, "alice", 1, "Y", "N", 60000);
        TestEnv.account(22, "bob", 2, "Y", "N", 60000);
        System.setProperty("cluster.size", "2");
        System.setProperty("cluster.index", "0");
        try {
            // "1".hashCode() % 2 is 1: another server's; "2".hashCode() % 2 is 0: this one's.
            send(notification("1337", "3", 1, SEP));
            sendAndAwait(2, 22);
            assertEquals(Arrays.asList(taskFor(22)), tasks);
        } finally {
            System.clearProperty("cluster.size");
            System.clearProperty("cluster.index");
        }
    }

    @Test
    public void submitterLooksUpNotificationsInParallel() throws Exception {
        TestEnv.account(15, "alice", 1, "Y", "N", 60000);
        CountDownLatch both = new CountDownLatch(2);
        PushListenerInterface waitsForBoth = new PushListenerInterface() {
            public void executeTask(Task task, long delay) {
            }

            public boolean isTaskInQueue(Task task) {
                both.countDown();
                try {
                    both.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // given up
                }
                return true;
            }
        };
        BufferedSubmitter submitter = new BufferedSubmitter();
        submitter.setMaxThread(2);
        submitter.setPrefix("test-submitter");
        OXNotification notification = new OXNotification();
        notification.setOxidentifier(1);
        submitter.submit("OXListenerTask.xml", notification, waitsForBoth);
        submitter.submit("OXListenerTask.xml", notification, waitsForBoth);
        assertTrue(both.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void stopEndsReadingAndRegistration() throws Exception {
        Configuration conf = new Configuration();
        conf.setOXUDPUnicastPort(9983);
        UDPUnicastReaderThread reader = new UDPUnicastReaderThread(conf, null, null);
        reader.stopReading();
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive());

        UDPReaderPlugin other = new UDPReaderPlugin();
        other.setUDPLocalhost("127.0.0.1");
        other.setOXUDPUnicastPort(9983);
        other.setOXUDPmulticastGroup("239.255.13.37");
        other.setOXUDPmulticastPort(9984);
        other.setRegisterHeartBeat(100);
        Thread registering = new Thread(() -> {
            try {
                other.startPlugin();
            } catch (Exception e) {
                // ended
            }
        });
        registering.start();
        Thread.sleep(500);
        other.stopPlugin();
        registering.join(5000);
        assertFalse(registering.isAlive());
    }
}
