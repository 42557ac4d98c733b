// Stand-in for the maker's security library (com.gallavio.framework.security): a user on a device.
package com.gallavio.framework.security;

public class Sync4jPrincipal {

    private long id;
    private String deviceId;
    private String username;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "[id: " + id + ", username: " + username + ", device: " + deviceId + "]";
    }
}
