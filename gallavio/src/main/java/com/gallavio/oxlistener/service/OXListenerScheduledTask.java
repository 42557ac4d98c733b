/*
 * Runs one Open-Xchange listener pass for a single account each time the push listener scheduler
 * fires. configure must come first: it stores the TaskConfiguration whose period getPeriod reports
 * and whose id picks the account in execute. Each execute loads that account from the listener
 * database and bundles the settable sync source names, content types and device patterns into a
 * fresh OXSyncSourceProperty. It hands both, with the OX URL and debug flag, to an
 * OXListenerManager. The OX and listener DAOs live as long as the task and are reused across runs;
 * shutdown logs out through the OX DAO.
 */
package com.gallavio.oxlistener.service;

import com.gallavio.ox.exception.OXAccessException;
import com.gallavio.ox.items.dao.OXEntityDAO;
import com.gallavio.ox.items.model.OXAccount;
import com.gallavio.oxlistener.dbdao.OXListenerDAO;
import com.gallavio.oxlistener.engine.OXListenerManager;
import com.gallavio.oxlistener.exception.OXListenerException;
import com.gallavio.pushlistener.framework.ScheduledTask;
import com.gallavio.pushlistener.framework.TaskConfiguration;
import com.gallavio.pushlistener.framework.TaskException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class OXListenerScheduledTask implements ScheduledTask {

    /**
     * Keys of the log4j MDC, which is per thread; execute sets and clears them so each log line of
     * one run carries the account it belongs to.
     */
    private static final String LOG_MDC_USERNAME = "userName";
    private static final String LOG_MDC_DEVICEID = "deviceId";
    private static final String LOG_MDC_SOURCEURI = "sourceURI";
    private static final String LOG_MDC_ENTRY_ID = "entryId";

    private TaskConfiguration conf;
    /**
     * Replaced on every execute by the account looked up for the configured id; between runs it
     * still holds the last run's account.
     */
    OXAccount oxAccount = null;
    /**
     * Shared by every run and by shutdown, which logs out through it.
     */
    OXEntityDAO oxdao = new OXEntityDAO();
    private OXListenerDAO oxldao = new OXListenerDAO();
    private Logger log = Logger.getLogger("gallavio.pushlistener.pim");

    /**
     * Base URL passed to OXListenerManager.engine; empty until setOXUrl is called.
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
     * Null by default. Like the other device pattern and the sync source and content type settings
     * below, it is copied as-is, null included, into each run's OXSyncSourceProperty.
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
     * Default sync source names and, further down, content types. A setter call takes effect at
     * the next execute, since each run copies the current values.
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
     * Passed straight to OXListenerManager rather than through OXSyncSourceProperty.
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
     * Must be called before getPeriod or execute, both of which dereference conf.
     */
    public void configure(TaskConfiguration conf) throws TaskException {
        this.conf = conf;
    }

    public long getPeriod() {
        return conf.getPeriod();
    }

    /**
     * Logs out from the OX server
     */
    public void shutdown() throws TaskException {
        // An OXAccessException from logout is turned into a TaskException so the failure reaches
        // the scheduler through the task interface.
        if (log.isTraceEnabled()) {
             log.trace("Logging out...");
        }
        if (oxdao != null) {
            try {
               oxdao.logout();
            }catch (OXAccessException ex) {
               throw new TaskException("Error logging out...");
            }
        }
    }



    /**
     * Looks up the account, tags the MDC, runs the manager, then clears the MDC. A missing account
     * is only logged, and the run ends before any MDC change. A lookup failure becomes a
     * TaskException carrying the id and cause. An OXListenerException from the manager is logged
     * and swallowed, so the scheduler sees a normal finish. Other runtime exceptions propagate
     * after the finally block clears the MDC.
     */
    public void execute() throws TaskException {
        if (log.isTraceEnabled()) {
            log.trace("starting execute");
        }
        long id = conf.getId();

        // Load the OX configuration from the database, using the Id
        try {
            oxAccount=oxldao.getAccountFromAccountID(id);
            if (oxAccount == null) {
                log.error("OX registry entry with id '" + id + "' not found");
                return;
            }
        } catch (Exception e) {
            throw new TaskException("Unable to load the ox listener configuration with id: " + id, e);
        }

        // Add the found credential data to the MDC
        MDC.remove(LOG_MDC_DEVICEID);
        // Device id and source URI are cleared first so values left on this thread by earlier
        // logging are not attached to this account's lines; neither is set here.
        MDC.remove(LOG_MDC_SOURCEURI);
        MDC.put(LOG_MDC_ENTRY_ID, oxAccount.getId());
        MDC.put(LOG_MDC_USERNAME, oxAccount.getUsername());
        try {
            // Built fresh per run so current setter values apply and no property state carries
            // over between runs.
            OXSyncSourceProperty oxss = createoxSyncSourceProperty();
            OXListenerManager oxlm = new OXListenerManager(oxAccount, oxss, oxdao, oxldao, isDebugMode);
            oxlm.engine(OXUrl);

        } catch (OXListenerException e) {
            log.error("Exception perfoming ox listener task", e);
        } finally {
            // All four keys are removed, including two this method never sets. This leaves the
            // thread's MDC without this task's context whether engine returned or threw.
            MDC.remove(LOG_MDC_ENTRY_ID);
            MDC.remove(LOG_MDC_DEVICEID);
            MDC.remove(LOG_MDC_USERNAME);
            MDC.remove(LOG_MDC_SOURCEURI);
        }
    }

    /**
     * Copies 16 values into a new property object: two device patterns, seven sync source names
     * and seven content types. Adding a setting means adding a field here, a matching setter on
     * OXSyncSourceProperty and a copy line below.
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
