/*
 * Holds one parsed notification for one user: folder, module and context from the packet plus that
 * user's numeric identifier, which drives both server routing and account lookup.
 */
package com.gallavio.oxlistener.plugin;

public class OXNotification {

    /**
     * Every field starts at -1 as an unset marker; the parser never sets action, so it stays -1.
     */
    private int action = -1;
    private int folder = -1;
    private int module = -1;
    private int contextID = -1;
    private long oxidentifier = -1;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getFolder() {
        return folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public int getModule() {
        return module;
    }

    public void setModule(int module) {
        this.module = module;
    }

    public int getContextID() {
        return contextID;
    }

    public void setContextID(int contextID) {
        this.contextID = contextID;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Omits action; an entry reads like "folder: '5' module: '1' context: '7' identifier: '42'
        // ".
        sb.append("folder: '").append(folder).append("' ");
        sb.append("module: '").append(module).append("' ");
        sb.append("context: '").append(contextID).append("' ");
        sb.append("identifier: '").append(oxidentifier).append("' ");

        return sb.toString();
    }

    public long getOxidentifier() {
        return oxidentifier;
    }

    public void setOxidentifier(long oxidentifier) {
        this.oxidentifier = oxidentifier;
    }
}
