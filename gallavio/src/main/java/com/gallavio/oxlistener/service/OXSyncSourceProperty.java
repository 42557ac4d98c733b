/*
 * Carries two device-matching expressions and fourteen names: a sync source name and a content
 * type for each of contacts, calendar, events and tasks. Each of these comes in a plain and a SIF
 * form, except calendar, which has only the plain form. The class is a mutable bean with the
 * implicit no-argument constructor and one getter and setter per field, following JavaBean naming.
 * Nothing is validated, copied or synchronized. Every field starts null and holds whatever string
 * was last set.
 */
package com.gallavio.oxlistener.service;

/**
 * The device rules and the sync source names and content types that a listener task hands to
 * OXListenerManager on each run.
 */
public class OXSyncSourceProperty {

    /**
     * Regular-expression text is kept as a plain string. It is not compiled or checked here, so
     * the setter accepts a malformed pattern.
     */
    private String sifDevicesRegExp;
    private String excludedDevicesRegExp;
    /**
     * The sync source fields come in plain and SIF pairs. With the shipped configuration, the
     * OXListenerTaskTest pushes show a plain device being pushed source card with text/x-vcard,
     * and a SIF device scard with text/x-s4j-sifc.
     */
    private String syncSourceContact;
    private String syncSourceSIFContact;
    /**
     * Calendar and event are separate fields, and only event has a SIF counterpart.
     */
    private String syncSourceCalendar;
    private String syncSourceEvent;
    private String syncSourceSIFEvent;
    private String syncSourceTask;
    private String syncSourceSIFTask;
    /**
     * Each content type field mirrors the sync source field with the same suffix. Nothing here
     * ties the two together, so setting one leaves its partner unchanged.
     */
    private String contentTypeContact;
    private String contentTypeSIFContact;
    private String contentTypeCalendar;
    private String contentTypeEvent;
    private String contentTypeSIFEvent;
    private String contentTypeTask;
    private String contentTypeSIFTask;

    public String getSifDevicesRegExp() {
        return sifDevicesRegExp;
    }

    /**
     * Setters store the reference as given, including null or an empty string.
     */
    public void setSifDevicesRegExp(String sifDevicesRegExp) {
        this.sifDevicesRegExp = sifDevicesRegExp;
    }

    public String getExcludedDevicesRegExp() {
        return excludedDevicesRegExp;
    }

    public void setExcludedDevicesRegExp(String excludedDevicesRegExp) {
        this.excludedDevicesRegExp = excludedDevicesRegExp;
    }

    public String getSyncSourceContact() {
        return syncSourceContact;
    }

    public void setSyncSourceContact(String syncSourceContact) {
        this.syncSourceContact = syncSourceContact;
    }

    public String getSyncSourceSIFContact() {
        return syncSourceSIFContact;
    }

    public void setSyncSourceSIFContact(String syncSourceSIFContact) {
        this.syncSourceSIFContact = syncSourceSIFContact;
    }

    public String getSyncSourceCalendar() {
        return syncSourceCalendar;
    }

    public void setSyncSourceCalendar(String syncSourceCalendar) {
        this.syncSourceCalendar = syncSourceCalendar;
    }

    public String getSyncSourceEvent() {
        return syncSourceEvent;
    }

    public void setSyncSourceEvent(String syncSourceEvent) {
        this.syncSourceEvent = syncSourceEvent;
    }

    public String getSyncSourceSIFEvent() {
        return syncSourceSIFEvent;
    }

    public void setSyncSourceSIFEvent(String syncSourceSIFEvent) {
        this.syncSourceSIFEvent = syncSourceSIFEvent;
    }

    public String getSyncSourceTask() {
        return syncSourceTask;
    }

    public void setSyncSourceTask(String syncSourceTask) {
        this.syncSourceTask = syncSourceTask;
    }

    public String getSyncSourceSIFTask() {
        return syncSourceSIFTask;
    }

    public void setSyncSourceSIFTask(String syncSourceSIFTask) {
        this.syncSourceSIFTask = syncSourceSIFTask;
    }

    public String getContentTypeContact() {
        return contentTypeContact;
    }

    public void setContentTypeContact(String contentTypeContact) {
        this.contentTypeContact = contentTypeContact;
    }

    public String getContentTypeSIFContact() {
        return contentTypeSIFContact;
    }

    public void setContentTypeSIFContact(String contentTypeSIFContact) {
        this.contentTypeSIFContact = contentTypeSIFContact;
    }

    public String getContentTypeCalendar() {
        return contentTypeCalendar;
    }

    public void setContentTypeCalendar(String contentTypeCalendar) {
        this.contentTypeCalendar = contentTypeCalendar;
    }

    public String getContentTypeEvent() {
        return contentTypeEvent;
    }

    public void setContentTypeEvent(String contentTypeEvent) {
        this.contentTypeEvent = contentTypeEvent;
    }

    public String getContentTypeSIFEvent() {
        return contentTypeSIFEvent;
    }

    public void setContentTypeSIFEvent(String contentTypeSIFEvent) {
        this.contentTypeSIFEvent = contentTypeSIFEvent;
    }

    public String getContentTypeTask() {
        return contentTypeTask;
    }

    public void setContentTypeTask(String contentTypeTask) {
        this.contentTypeTask = contentTypeTask;
    }

    public String getContentTypeSIFTask() {
        return contentTypeSIFTask;
    }

    public void setContentTypeSIFTask(String contentTypeSIFTask) {
        this.contentTypeSIFTask = contentTypeSIFTask;
    }
}
