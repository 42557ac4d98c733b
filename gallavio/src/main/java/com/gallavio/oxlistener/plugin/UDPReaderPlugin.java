package com.gallavio.oxlistener.plugin;

import com.gallavio.pushlistener.framework.PushListenerInterface;
import com.gallavio.pushlistener.framework.plugin.PushListenerPluginAdapter;
import com.gallavio.pushlistener.framework.plugin.PushListenerPluginException;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

/**
 * This plugin starts the reader of the OX unicast notifications and
 * periodically registers this server with the OX multicast group.
 */
public class UDPReaderPlugin extends PushListenerPluginAdapter {

    private Logger log = Logger.getLogger("gallavio.ox");

    /**
     * registration action
     */
    private final int REGISTERATION_ACTION = 4;

    /**
     * registration magic number
     */
    private final int REGISTERATION_MAGIC = 1337;

    /**
     * OX unicast notification reader and parser
     */
    private UDPUnicastReaderThread oxreader;

    /**
     * PushListenerInterface
     */
    private PushListenerInterface pushListenerInterface;

    /**
     * is this plugin enabled/disabled?
     */
    private boolean enabled;

    /**
     * the OX Listener task java bean file resource path
     */
    private String taskBeanFile;

    /**
     * UDPLocalhost
     */
    private String UDPLocalhost;

    /**
     * OXUDPUnicastPort
     */
    private int OXUDPUnicastPort;

    /**
     * multicast group
     */
    private String OXUDPmulticastGroup;

    /**
     * OXUDPmulticastPort
     */
    private int OXUDPmulticastPort;

    /**
     * registration heart beat - in msec
     */
    private long registerHeartBeat;

    /**
     * BufferedSubmitter
     */
    private BufferedSubmitter submitter;

    /**
     * true from startPlugin until stopPlugin: the registration loop runs while it holds
     */
    private volatile boolean registering;

    /**
     * return the enablement status
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * set the enablement status
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * return the OX Listener task java bean file resource path
     */
    public String getTaskBeanFile() {
        return taskBeanFile;
    }

    /**
     * set the OX Listener task java bean file resource path
     */
    public void setTaskBeanFile(String taskBeanFile) {
        this.taskBeanFile = taskBeanFile;
    }

    /**
     * Set UDPLocalhost
     */
    public void setUDPLocalhost(String _UDPLocalhost) {
        this.UDPLocalhost = _UDPLocalhost;
    }

    /**
     * get UDPLocalhost
     */
    public String getUDPLocalhost() {
        return UDPLocalhost;
    }

    /**
     * Set OXUDPUnicastPort
     */
    public void setOXUDPUnicastPort(int _OXUDPUnicastPort) {
        this.OXUDPUnicastPort = _OXUDPUnicastPort;
    }

    /**
     * get OXUDPUnicastPort
     */
    public int getOXUDPUnicastPort() {
        return OXUDPUnicastPort;
    }

    /**
     * set multicast group
     */
    public void setOXUDPmulticastGroup(String _OXUDPmulticastGroup) {
        this.OXUDPmulticastGroup = _OXUDPmulticastGroup;
    }

    /**
     * return mulicast group
     */
    public String getOXUDPmulticastGroup() {
        return OXUDPmulticastGroup;
    }

    /**
     * set OXUDPmulticastPort
     */
    public void setOXUDPmulticastPort(int _OXUDPmulticastPort) {
        OXUDPmulticastPort = _OXUDPmulticastPort;
    }

    /**
     * return OXUDPmulticastPort
     */
    public int getOXUDPmulticastPort() {
        return OXUDPmulticastPort;
    }

    /**
     * set the registration heart beat
     */
    public void setRegisterHeartBeat(long _registerHeartBeat) {
        this.registerHeartBeat = _registerHeartBeat;
    }

    /**
     * return the registration heart beat
     */
    public long getRegisterHeartBeat() {
        return registerHeartBeat;
    }

    public void setSubmitter(BufferedSubmitter _submitter) {
        this.submitter = _submitter;
    }

    public void startPlugin() throws PushListenerPluginException {
        //set conf
        Configuration conf = new Configuration();

        conf.setUDPLocalhost(UDPLocalhost);
        conf.setOXUDPUnicastPort(OXUDPUnicastPort);
        conf.setOXUDPmulticastGroup(OXUDPmulticastGroup);
        conf.setOXUDPmulticastPort(OXUDPmulticastPort);
        conf.setRegisterHeartBeat(registerHeartBeat);
        conf.setTaskBeanFile(taskBeanFile);

        if (log.isTraceEnabled()) {
            log.trace("Starting " + this.getClass().getName() + " Plugin with: [" + conf.toString() + "]");
        }

        InetAddress ia = null;
        MulticastSocket ms = null;
                
        // create the OX event reader thread
        try {          
            registering = true;
            oxreader = new UDPUnicastReaderThread(conf, submitter, pushListenerInterface);
            oxreader.start();
            if (log.isTraceEnabled()) {
                log.trace("UDP Client Regitration Manager started...");
            }

            // notify the OX multicast group that we are started,
            // and the Reader thread is ready awaiting and processing the OX messages
           
            ia = InetAddress.getByName(OXUDPmulticastGroup);
            int port = OXUDPmulticastPort;

            // create a UDP multicast socket
            ms = new MulticastSocket();
            ms.setTrafficClass(0x8);
            ms.setTimeToLive(8);
            ms.joinGroup(ia);
            String message = createRegistrationPackage();
            while (registering) {
                if (log.isTraceEnabled()) {
                    log.trace("sending to " + ia + " port " + port + " " + "the message: [" + message + "]");
                }
                // send the multicast packet
                byte[] data = message.getBytes();
                DatagramPacket dp = new DatagramPacket(data, data.length, ia, port);
                ms.send(dp);
                // waits a configurable amount of msec
                Thread.sleep(registerHeartBeat);
            }
        } catch (Exception e) {
            throw new PushListenerPluginException(e);
        } finally {
            try {
                if (ms != null) {
                    ms.leaveGroup(ia);
                    ms.close();
                }
            } catch (Exception e) {
                throw new PushListenerPluginException(e);
            }
        }
    }

    public void stopPlugin() {
        if (log.isTraceEnabled()) {
            log.trace("Stopping " + this.getClass().getName() + " Plugin");
        }
        registering = false;
        oxreader.stopReading();

    }

    public void setPushListenerInterface(PushListenerInterface _pushListenerInterface) {        
        if (log.isTraceEnabled()) {
            log.trace("Setting pushlistener interface in " + this.getClass().getName() + " Plugin: " + pushListenerInterface);
        }
        pushListenerInterface = _pushListenerInterface;
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * create registration package used by the Gallavio server in order to
     * listen the OX incoming unciast messages
     */
    private String createRegistrationPackage(){
        StringBuffer packageData = new StringBuffer();
        // append ACTION
        packageData.append(REGISTERATION_ACTION);
        packageData.append((char) 0x0001);
        // append IP Address
        packageData.append(UDPLocalhost);
        packageData.append((char) 0x0001);
        // append Port
        packageData.append(OXUDPUnicastPort);
        packageData.append((char) 0x0001);
        // create the final message
        StringBuffer stringPackage = new StringBuffer();
        // append MAGIC NUMBER
        stringPackage.append(REGISTERATION_MAGIC);
        stringPackage.append((char) 0x0001);
        // add length
        stringPackage.append(packageData.length());
        stringPackage.append((char) 0x0001);
        // append request
        stringPackage.append(packageData);
        return stringPackage.toString();
    }
}
