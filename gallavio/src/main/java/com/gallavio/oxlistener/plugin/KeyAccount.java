package com.gallavio.oxlistener.plugin;

/**
 * The id of the OX account a notification is for.
 */
public class KeyAccount {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "account id: '" + id + "'";
    }
}
