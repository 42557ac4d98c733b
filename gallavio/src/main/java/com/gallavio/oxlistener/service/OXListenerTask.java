/*
 * Runs one Open-Xchange listener pass for the account identified by a KeyAccount, as a Task whose
 * period defaults to 60000 ms. setKey must come before execute, which uses the key's id to load
 * the account from the listener database. execute then builds an OXSyncSourceProperty from the
 * settable sync source names, content types and device patterns, and hands everything, with the OX
 * URL and debug flag, to an OXListenerManager. equals and hashCode depend only on the key id, so
 * two task objects for the same account count as one in hash-based collections. The OX and
 * listener DAOs are created with the task and reused by every run.
 */
package com.gallavio.oxlistener.service;

import com.gallavio.ox.items.dao.OXEntityDAO;
import com.gallavio.ox.items.model.OXAccount;
import com.gallavio.oxlistener.dbdao.OXListenerDAO;
import com.gallavio.oxlistener.engine.OXListenerManager;
import com.gallavio.oxlistener.exception.AccountNotFoundException;
import com.gallavio.oxlistener.exception.OXListenerException;
import com.gallavio.oxlistener.plugin.KeyAccount;
import com.gallavio.pushlistener.framework.Task;
import com.gallavio.pushlistener.framework.TaskException;
import com.gallavio.pushlistener.service.registry.dao.DataAccessException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class OXListenerTask implements Task {

    /**
     * MDC key set for the duration of execute so log lines name the account's user; the spelling
     * differs from the scheduled task's "userName" key.
     */
    private static final String LOG_MDC_USERNAME = "username";
    private static final String LOG_MDC_LOGIN = "ms_login";

    private Logger                  log     = Logger.getLogger("gallavio.ox");
    /**
     * Overwritten by each execute with the account loaded for the key.
     */
    private OXAccount               oxAccount    = null;
    private OXEntityDAO             oxdao     = new OXEntityDAO();
    private OXListenerDAO        oxldao = new OXListenerDAO();

    /**
     * Base URL for OXListenerManager.engine; empty until setOXUrl is called.
     */
    private String OXUrl = "";

    public String getOXUrl() {
        return OXUrl;
    }

    public void setOXUrl(String OXUrl) {
        // Check if root directory have the directorySeparator,
        // if present we remove it from the path.
        if (OXUrl.endsWith("/")) {
            this.OXUrl = OXUrl.substring(0, OXUrl.length() - 1);
        } else {
            this.OXUrl = OXUrl;
        }
    }

    /**
     * Null by default. It is copied unchanged into each run's OXSyncSourceProperty together with
     * the other device pattern and the sync source and content type settings below.
     */
    private String sifDevicesRegExp;
    public String getSifDevicesRegExp() {
        return sifDevicesRegExp;
    }
    public void setSifDevicesRegExp(String regExp) {
        this.sifDevicesRegExp = regExp;
    }

    private String excludedDevicesRegExp;

    /**
     * @return the excludedDevicesRegExp
     */
    public String getExcludedDevicesRegExp() {
        return excludedDevicesRegExp;
    }

    public void setExcludedDevicesRegExp(String excludedDevicesRegExp) {
        this.excludedDevicesRegExp = excludedDevicesRegExp;
    }

    /**
     * These defaults are used unless a setter overrides them. Because execute copies the current
     * values every run, a change applies from the next run on.
     */
    private String syncSourceContact = "card";
    public String getSyncSourceContact() {
        return syncSourceContact;
    }
    public void setSyncSourceContact(String syncSourceContact) {
        this.syncSourceContact = syncSourceContact;
    }

    private String syncSourceSIFContact = "scard";
    public String getSyncSourceSIFContact() {
        return syncSourceSIFContact;
    }
    public void setSyncSourceSIFContact(String syncSourceSIFContact) {
        this.syncSourceSIFContact = syncSourceSIFContact;
    }

    private String syncSourceCalendar = "cal";

    public String getSyncSourceCalendar() {
        return syncSourceCalendar;
    }

    public void setSyncSourceCalendar(String syncSourceCalendar) {
        this.syncSourceCalendar = syncSourceCalendar;
    }

    private String syncSourceEvent = "event";

    public String getSyncSourceEvent() {
        return syncSourceEvent;
    }

    public void setSyncSourceEvent(String syncSourceEvent) {
        this.syncSourceEvent = syncSourceEvent;
    }
    private String syncSourceSIFEvent = "scal";

    public String getSyncSourceSIFEvent() {
        return syncSourceSIFEvent;
    }

    public void setSyncSourceSIFEvent(String syncSourceSIFEvent) {
        this.syncSourceSIFEvent = syncSourceSIFEvent;
    }

    private String syncSourceTask = "task";
    public String getSyncSourceTask() {
        return syncSourceTask;
    }
    public void setSyncSourceTask(String syncSourceTask) {
        this.syncSourceTask = syncSourceTask;
    }

    private String syncSourceSIFTask = "stask";
    public String getSyncSourceSIFTask() {
        return syncSourceSIFTask;
    }
    public void setSyncSourceSIFTask(String syncSourceSIFTask) {
        this.syncSourceSIFTask = syncSourceSIFTask;
    }

    private String contentTypeContact = "text/x-vcard";
    public String getContentTypeContact() {
        return contentTypeContact;
    }
    public void setContentTypeContact(String contentTypeContact) {
        this.contentTypeContact = contentTypeContact;
    }

    private String contentTypeSIFContact = "text/x-s4j-sifc";
    public String getContentTypeSIFContact() {
        return contentTypeSIFContact;
    }
    public void setContentTypeSIFContact(String contentTypeSIFContact) {
        this.contentTypeSIFContact = contentTypeSIFContact;
    }

    private String contentTypeCalendar = "text/x-vcalendar";
    public String getContentTypeCalendar() {
        return contentTypeCalendar;
    }
    public void setContentTypeCalendar(String contentTypeCalendar) {
        this.contentTypeCalendar = contentTypeCalendar;
    }

    private String contentTypeEvent = "text/x-vcalendar";
    public String getContentTypeEvent() {
        return contentTypeEvent;
    }
    public void setContentTypeEvent(String contentTypeEvent) {
        this.contentTypeEvent = contentTypeEvent;
    }

    private String contentTypeSIFEvent = "text/x-s4j-sife";

    public String getContentTypeSIFEvent() {
        return contentTypeSIFEvent;
    }

    public void setContentTypeSIFEvent(String contentTypeSIFEvent) {
        this.contentTypeSIFEvent = contentTypeSIFEvent;
    }

    private String contentTypeTask = "text/x-vcalendar";

    public String getContentTypeTask() {
        return contentTypeTask;
    }

    public void setContentTypeTask(String contentTypeTask) {
        this.contentTypeTask = contentTypeTask;
    }

    private String contentTypeSIFTask ="text/x-s4j-sift";


    public String getContentTypeSIFTask() {
        return contentTypeSIFTask;
    }

    public void setContentTypeSIFTask(String contentTypeSIFTask) {
        this.contentTypeSIFTask = contentTypeSIFTask;
    }

    private String pushRegistryTableName;

    public void setPushRegistryTableName(String pushRegistryTableName) {
        this.pushRegistryTableName = pushRegistryTableName;
    }

    public String getPushRegistryTableName() {
        return pushRegistryTableName;
    }

    /**
     * Given directly to OXListenerManager, not through OXSyncSourceProperty.
     */
    private boolean isDebugMode;

    /**
     * @param isDebugMode the isDebugMode to set
     */
    public void setIsDebugMode(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
    }

    /**
     * @return the isDebugMode
     */
    public boolean getIsDebugMode() {
        return isDebugMode;
    }

    /**
     * Interval reported to the framework through getPeriod; 60000 ms is one minute.
     */
    private long        period = 60000;

    public void setPeriod(long _period) {
        period = _period;
    }

    public long getPeriod() {
        return period;
    }

    /**
     * Identifies the account this task serves. execute, equals and hashCode all read its id, so it
     * must be set before any of them is used.
     */
    private KeyAccount key = null;

    public void setKey(KeyAccount _key) {
        key = _key;
    }

    /**
     * Two tasks are equal when their keys' ids compare equal with ==; any object that is not an
     * OXListenerTask is unequal. Both this task and o must have a key set.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OXListenerTask)) {
            return false;
        }
        if (key.getId() == ((OXListenerTask) o).key.getId()) {
            return true;
        }
        return false;
    }

    /**
     * Agrees with equals: the hash is that of the id's decimal string, so equal ids give equal
     * hashes. For example, id 42 hashes as "42".hashCode(), which is 52 * 31 + 50 = 1662. A task
     * without a key hashes to 0.
     */
    @Override
    public int hashCode() {

        int h = 0;
        if (key != null) {
            h = String.valueOf(key.getId()).hashCode();
        }
        return h;
    }

    /**
     * Each failure type caught here is logged and swallowed, so the method returns normally on a
     * database error, a missing account or a listener error. A null lookup result is logged and
     * also ends the run. Other runtime exceptions propagate after finally clears the MDC.
     */
    public void execute() throws TaskException {
        if (log.isTraceEnabled()) {
            log.trace("starting execute; id [" + key.getId() + "]");
        }
        try{
            oxAccount = oxldao.getAccountFromAccountID(key.getId());
            if(oxAccount == null){
                log.error("OX registry entry with id '" + key.getId() + "' not found");
                return;
            }
            // Add the found username to the MDC
            MDC.put(LOG_MDC_USERNAME, oxAccount.getUsername());
            // A fresh property object each run picks up any setter changes made since the last
            // run.
            OXSyncSourceProperty oxss = createoxSyncSourceProperty();
            OXListenerManager oxlm = new OXListenerManager(oxAccount, oxss, oxdao, oxldao, isDebugMode);
            oxlm.engine(OXUrl);

        } catch (DataAccessException e) {
            log.error("Exception perfoming ox listener task - error accessing DB.", e);
        } catch (AccountNotFoundException e) {
            log.error("Exception perfoming ox listener task - account not found.", e);
        } catch (OXListenerException e) {
            log.error("Exception perfoming ox listener task", e);
        } finally {
            // Runs on every path, including the early return for a missing account, where removing
            // a key that was never put does nothing.
            MDC.remove(LOG_MDC_USERNAME);
        }
    }

    /**
     * Copies 16 settings into a new property object: two device patterns, seven sync source names
     * and seven content types. A new setting needs a field here, a setter on OXSyncSourceProperty
     * and a copy line below.
     */
    private OXSyncSourceProperty createoxSyncSourceProperty() {

        OXSyncSourceProperty oxss = new OXSyncSourceProperty();
        oxss.setSifDevicesRegExp(sifDevicesRegExp);
        oxss.setExcludedDevicesRegExp(excludedDevicesRegExp);
        oxss.setSyncSourceContact(syncSourceContact);
        oxss.setSyncSourceSIFContact(syncSourceSIFContact);
        oxss.setSyncSourceCalendar(syncSourceCalendar);
        oxss.setSyncSourceEvent(syncSourceEvent);
        oxss.setSyncSourceSIFEvent(syncSourceSIFEvent);
        oxss.setSyncSourceTask(syncSourceTask);
        oxss.setSyncSourceSIFTask(syncSourceSIFTask);
        oxss.setContentTypeContact(contentTypeContact);
        oxss.setContentTypeSIFContact(contentTypeSIFContact);
        oxss.setContentTypeCalendar(contentTypeCalendar);
        oxss.setContentTypeEvent(contentTypeEvent);
        oxss.setContentTypeSIFEvent(contentTypeSIFEvent);
        oxss.setContentTypeTask(contentTypeTask);
        oxss.setContentTypeSIFTask(contentTypeSIFTask);

        return oxss;

    }


}
