/*
 * Listens on the configured UDP port for notification datagrams and splits each one into per-user
 * notifications. Only those whose identifier hashes to this server's cluster index go to the
 * submitter, and the rest are dropped. run owns the socket and loops until stopReading clears the
 * listening flag and closes the socket, which unblocks receive with an exception and ends the
 * thread. A malformed packet is logged and skipped without stopping the loop; only socket-level
 * failures end it.
 */
package com.gallavio.oxlistener.plugin;

import com.gallavio.framework.cluster.Cluster;
import com.gallavio.oxlistener.exception.OXListenerException;
import com.gallavio.pushlistener.framework.PushListenerInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * OX Unicast Messaging reader and parser.
 * This class reads the notifications that OX sends as unicast UDP messages
 * to the Gallavio server where it has been previous registered
 * 
 */
public class UDPUnicastReaderThread extends Thread {

    /**
     * Receive buffer size; DatagramSocket drops the bytes of any longer datagram, and shorter ones
     * leave the rest of the array zero-filled.
     */
    public static final int PACKET_SIZE = 256;
    /**
     * OXListener configuration
     */
    private Configuration conf;
    /**
     * the OXlistenertask is submitted with this class
     */
    private PushListenerInterface pushListenerInterface;
    /**
     * submits the tasks through a thread pool
     */
    private BufferedSubmitter submitter;

    /**
     * Volatile because run creates it and stopReading, on another thread, closes it.
     */
    private volatile DatagramSocket socket;

    /**
     * Cleared by stopReading; it is checked only between packets, since receive blocks.
     */
    private volatile boolean listening = true;

    private Logger log = Logger.getLogger("gallavio.ox");

    /**
     * Only stores its collaborators and names the thread; the socket is opened in run, so a port
     * clash surfaces there as a logged IOException rather than from this constructor.
     */
    public UDPUnicastReaderThread(Configuration conf,
            BufferedSubmitter submitter,
            PushListenerInterface pushListenerInterface) throws
            SocketException,
            UnknownHostException,
            OXListenerException {

        if (log.isTraceEnabled()) {
            log.trace("Initializing the UDPUnicastReaderThread");
        }

        this.conf = conf;
        this.submitter = submitter;
        this.pushListenerInterface = pushListenerInterface;
        super.setName("OXListener-UDPUnicastReaderThread");
    }

    /**
     * In this routine the unread event is received, the message is parsered and
     * the OXlistenertask is submitted
     */
    @Override
    public void run() {
        DatagramPacket packet = null;
        int totalReceiverNum = -1;
        int indexReceiverNum = -1;
        ArrayList<OXNotification> notifications = null;
        OXNotification notification = null;

        boolean isMyMessage = false;

        try {
            if (log.isTraceEnabled()) {
                log.trace("Waiting for packets on port [" + conf.getOXUDPUnicastPort() + "] ...");
            }


            // Bound on every local address at the configured port, the same port advertised in
            // registration packets.
            socket = new DatagramSocket(conf.getOXUDPUnicastPort());
            while (listening) {
                // A fresh buffer per packet, so no bytes from a longer earlier datagram are left
                // in the array the parser reads.
                packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);

                /**
                 * receive a packet on the socket. This method blocks untill a
                 * packet is sent to the waiting port.
                 * */
                socket.receive(packet);

                /**
                 * check validity of the message and submit the tasks
                 * */
                try {
                    // getData returns the whole 256-byte array, not just the received length, so
                    // the parser also sees trailing zero bytes.
                    notifications = notificationMessageParser(packet.getData());

                    // Read for every packet, so a change in cluster size or index takes effect on
                    // the next datagram.
                    totalReceiverNum = Cluster.getCluster().getClusterSize();
                    indexReceiverNum = Cluster.getCluster().getServerIndex();

                    for (int i = 0; i < notifications.size(); i++) {
                        notification = notifications.get(i);

                        // Submits only notifications whose identifier maps to this server's index;
                        // the others are skipped.
                        isMyMessage = isMyRequest(notification, totalReceiverNum, indexReceiverNum);

                        if (isMyMessage) {
                            submitter.submit(conf.getTaskBeanFile(), notification, pushListenerInterface);
                        }

                    }

                } catch (Exception ex) {
                    // Parse, routing and submit errors end only this packet; the loop goes on to
                    // the next receive.
                    log.error("ERROR parsing UDP message." + ex.getMessage());
                }
            }
            // stopReading came before the socket was opened, or between two packets
            socket.close();

        } catch (UnknownHostException e) {
            log.error("ERROR UnknownHostException." + e.getMessage());
        } catch (IOException e) {
            // Includes the exception that receive throws when stopReading closes the socket, which
            // is the normal way out of the blocked loop.
            log.error("ERROR IOException." + e.getMessage());
        } catch (Exception e) {
            log.error("ERROR generic exception." + e.getMessage());
        }
    }

    /**
     * close the socket the reader is waiting on
     */
    public void stopReading() {
        if (log.isTraceEnabled()) {
            log.trace("Stopping execution of unicastReadingThread [" + this + "]");
        }

        // Set first so that, if run is between packets rather than blocked in receive, the loop
        // condition ends it.
        listening = false;
        try {
            if (socket != null && !socket.isClosed()) {
                // Closing the socket is what wakes run out of a blocked receive, which then throws
                // and leaves run through its IOException catch.
                socket.close();
                // give the socket time to close before checking
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (log.isTraceEnabled()) {
            if (socket != null) {
                log.trace("Socket is closed [" + socket.isClosed() + "]");
            } else {
                log.trace("Socket is null");
            }
        }
    }

    /**
     * Routes by identifier. With oxidentifier 42, the string "42" hashes to 52*31+50 = 1662, and
     * 1662 % 3 = 0, so in a three-server cluster only index 0 accepts it. A null notification is
     * never accepted.
     */
    private boolean isMyRequest(OXNotification notification, int total, int index) {

        boolean check = false;

        if (notification == null) {
            return check;
        }

        // Hashes the decimal string rather than the long, so every server derives the same index
        // from the same text.
        String oxidentifier = String.valueOf(notification.getOxidentifier());

        // compute the hash identifier number
        int hashNumber = Math.abs(oxidentifier.hashCode());

        // compute the value
        int value = hashNumber % total;

        if (value == index) {
            check = true;
        } else {
            check = false;
        }

        String logMsg = "Message " +
                     "[" + oxidentifier + "] " +
                    "has hashNumber: " + hashNumber + "; " +
                    "Target Server Index: " + value + "; " +
                    "my Server Index is: " + index + ". ";
        if (check) {
            if (log.isTraceEnabled()) {
                log.trace(logMsg + "The message will be processed");
            }
        } else {
            if (log.isTraceEnabled()) {
                log.trace(logMsg + "The message will be ignored");
            }
        }

        return check;
    }

    /**
     * Splits the datagram on byte 0x01 and reads the fields by position: magic, length, action,
     * folder, module, context, then a comma-separated user list. For example, 1337, n, 3, 5, 1, 7
     * and 42,43 joined by 0x01 yield two notifications with folder 5, module 1 and context 7, and
     * identifiers 42 and 43. A wrong magic or action, or a non-numeric field, throws; a packet
     * with fewer than seven fields returns an empty list.
     */
    private ArrayList<OXNotification> notificationMessageParser(byte[] message) throws Exception {

        if (log.isTraceEnabled()) {
            log.trace("original message from OX ---> " + new String(message));
        }
        OXNotification notification = null;

        int MAGIC = 1337;
        // Notification action; registration packets carry 4, so one of those arriving here is
        // rejected.
        int ACTION = 3;


        int index = 0;
        int offset = 0;
        char ch;
        StringBuffer buffer = new StringBuffer();
        ArrayList<OXNotification> notifications = new ArrayList<OXNotification>();
        // global decompositions for >{1...n} notifications with the same
        // folder-module-contextid-usersidlist
        // in this case, the actions, flags and types are ignored
        int folder = -1;
        int module = -1;
        int contextid = -1;

        // bytewise processing
        for (offset = 0; offset < message.length; offset++) {
            // Each byte is cast straight to a char, so only single-byte text such as ASCII digits
            // and commas parses as written.
            ch = (char) message[offset];
            if (ch == 0x0001) {
                // the fields are recognised by their position

                //  MAGIC
                if (index == 0) {
                    try {
                        int magic = Integer.parseInt(buffer.toString());

                        buffer.delete(0, buffer.length());

                        if (magic != MAGIC) {
                            throw new Exception("this OX UDP is not for me!!");
                        }

                    } catch (Exception ex) {
                        throw new Exception("Error handling the MAGIC parameter of the UDP message " + ex.getMessage(), ex);
                    }
                }

                // message length, only checked to be a number
                if (index == 1) {
                    try {
                        // The packet is not cut to this length, so trailing zero padding still
                        // reaches the buffer.
                        Integer.parseInt(buffer.toString());

                        buffer.delete(0, buffer.length());

                    } catch (Exception ex) {
                        throw new Exception("Error handling the MAGIC parameter of the UDP message " + ex.getMessage(), ex);
                    }
                }


                // ACTION
                if (index == 2) {
                    try {
                        int action = Integer.parseInt(buffer.toString());

                        buffer.delete(0, buffer.length());

                        if (action != ACTION) {
                            throw new Exception("this OX UDP has not the correct action. ");
                        }

                    } catch (Exception ex) {
                        throw new Exception("Error handling the ACTION parameter of the UDP message " + ex.getMessage(), ex);
                    }
                }
                // FOLDER
                if (index == 3) {
                    try {
                        folder = Integer.parseInt(buffer.toString());
                        buffer.delete(0, buffer.length());

                    } catch (Exception ex) {
                        throw new Exception("Error handling the FOLDER parameter of the UDP message " + ex.getMessage(), ex);
                    }
                }

                // MODULE
                if (index == 4) {
                    try {
                        module = Integer.parseInt(buffer.toString());
                        buffer.delete(0, buffer.length());
                    } catch (Exception ex) {
                        throw new Exception("Error handling the MODULE parameter of the UDP message " + ex.getMessage(), ex);
                    }
                }

                // CONTEXT
                if (index == 5) {
                    try {
                        contextid = Integer.parseInt(buffer.toString());
                        buffer.delete(0, buffer.length());
                    } catch (Exception ex) {
                        throw new Exception("Error handling the CONTEXTID parameter of the UDP message " + ex.getMessage(), ex);
                    }
                }
                // USERS
                if (index == 6) {
                    try {
                        // trim strips spaces and control characters at both ends; when a closing
                        // 0x01 ends the list, the zero padding falls after the separator and never
                        // enters this field.
                        ArrayList<String> users = createUsersList(buffer.toString().trim());
                        buffer.delete(0, buffer.length());
                        // one notification for each user id
                        for (int k = 0; k < users.size(); k++) {
                            notification = new OXNotification();
                            notification.setFolder(folder);
                            notification.setModule(module);
                            notification.setContextID(contextid);
                            // A non-numeric user entry throws here and discards the whole packet,
                            // including the notifications already built from it.
                            notification.setOxidentifier(Long.parseLong(users.get(k)));
                            notifications.add(notification);
                        }
                    } catch (Exception ex) {
                        //wrapping a generic expection
                        throw new Exception("Error handling the USERS parameter of the UDP message " + ex.getMessage(), ex);
                    }
                }

                // Fields after the user list still advance index but are never parsed, so anything
                // past the seventh field is ignored.
                index++;
            } else {
                // save in buffer until next separator
                buffer.append(ch);
            }
        }




        // Index 6 here means the loop ended inside the user list; trim matters most in this case,
        // because it removes the zero padding that follows the last id in the 256-byte buffer.
        if (index == 6) {
            // user list without a closing separator
            try {
                ArrayList<String> users = createUsersList(buffer.toString().trim());
                buffer.delete(0, buffer.length());
                // one notification for each user id
                for (int k = 0; k < users.size(); k++) {
                    notification = new OXNotification();
                    notification.setFolder(folder);
                    notification.setModule(module);
                    notification.setContextID(contextid);
                    notification.setOxidentifier(Long.parseLong(users.get(k)));
                    notifications.add(notification);
                }
            } catch (Exception ex) {
                //wrapping a generic expection
                throw new Exception("Error handling the USERS parameter of the UDP message " + ex.getMessage(), ex);
            }
        }

        return notifications;
    }

    /**
     * Splits on commas with StringTokenizer, which skips empty tokens, so "42,,43" gives [42, 43]
     * and an empty string gives an empty list.
     */
    private ArrayList<String> createUsersList(String s) throws Exception {

        if (log.isTraceEnabled()) {
            log.trace("users list [" + s + "]");
        }

        ArrayList<String> users = new ArrayList<String>();
        try {

            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                users.add(st.nextToken());
            }
        } catch (Exception ex) {
            throw new Exception("Error Tokenizering the user list" + ex.getMessage());
        }
        return users;
    }

    private void resetPacket(DatagramPacket packet) {
        packet.setData(new byte[PACKET_SIZE]);
    }
}
