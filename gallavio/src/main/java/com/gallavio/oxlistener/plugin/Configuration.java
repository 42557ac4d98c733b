/*
 * Plain mutable holder for the UDP listener settings: local host, unicast port, multicast group
 * and port, heartbeat, pool size and task bean path, with a multi-line toString for trace logging.
 */
package com.gallavio.oxlistener.plugin;

/**
 * Plugin and Reader configuration data.
 *
 */
public class Configuration {

    /**
     * Host sent in the registration packets so that notifications are addressed back to this
     * server.
     */
    private String UDPLocalhost;
    
    /**
     * Port the reader thread binds its datagram socket to; the same value is advertised in
     * registration packets.
     */
    private int OXUDPUnicastPort;

    private String OXUDPmulticastGroup;

    private int OXUDPmulticastPort;

    private int maxThread;

    /**
     * Resource path handed to BufferedSubmitter.submit, which instantiates a new task bean from it
     * for every accepted notification.
     */
    private String taskBeanFile;

    /**
     * Pause between registration packets, in milliseconds as passed to Thread.sleep.
     */
    private long registerHeartBeat;


    public Configuration() {
    }

    public void setUDPLocalhost(String _UDPLocalhost) {
        this.UDPLocalhost = _UDPLocalhost;
    }

    public String getUDPLocalhost() {
        return UDPLocalhost;
    }

    public void setOXUDPUnicastPort(int _OXUDPUnicastPort) {
        this.OXUDPUnicastPort = _OXUDPUnicastPort;
    }

    public int getOXUDPUnicastPort() {
        return OXUDPUnicastPort;
    }


    public void setOXUDPmulticastGroup(String _OXUDPmulticastGroup) {
        this.OXUDPmulticastGroup = _OXUDPmulticastGroup;
    }

    public String getOXUDPmulticastGroup() {
        return OXUDPmulticastGroup;
    }

    public void setOXUDPmulticastPort(int _OXUDPmulticastPort) {
        OXUDPmulticastPort = _OXUDPmulticastPort;
    }

    public int getOXUDPmulticastPort() {
        return OXUDPmulticastPort;
    }

    public int getMaxThread() {
        return maxThread;
    }

    public void setMaxThread(int maxThread) {
        this.maxThread = maxThread;
    }

    public String getTaskBeanFile() {
        return taskBeanFile;
    }

    public void setTaskBeanFile(String taskBeanFile) {
        this.taskBeanFile = taskBeanFile;
    }

    public void setRegisterHeartBeat(long _registerHeartBeat) {
        this.registerHeartBeat = _registerHeartBeat;
    }

    public long getRegisterHeartBeat() {
        return registerHeartBeat;
    }

    /**
     * Returns a string suitable to pretty print this object
     * @return a nice human readable string representing this object
     */
    @Override
    public String toString() {
        // Each label starts with a newline, so the output opens with an empty line and shows one
        // setting per line; unset strings print as null and unset numbers as 0.
        StringBuffer sb = new StringBuffer();
        sb.append("\nLocal OXListener host:");
        sb.append(getUDPLocalhost());

        sb.append("\nOX unicast Port:");
        sb.append(getOXUDPUnicastPort());

        sb.append("\nMulticastGroup:");
        sb.append(getOXUDPmulticastGroup());

        sb.append("\nMulticastPort:");
        sb.append(getOXUDPmulticastPort());

        sb.append("\nheartBeat:");
        sb.append(getRegisterHeartBeat());

        sb.append("\nmaxThread:");
        sb.append(getMaxThread());

        sb.append("\ntaskBeanFile:");
        sb.append(getTaskBeanFile());

        return sb.toString();
    }


}
