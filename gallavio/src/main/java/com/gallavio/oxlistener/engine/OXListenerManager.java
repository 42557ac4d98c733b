/*
 * Decides, for one OX account, which sync sources of each of its user's devices to push. engine
 * walks the user's principals, skips excluded devices, picks SIF or plain sources by device
 * pattern, and for each pushed module lets check look for OX folder changes since the source's
 * last sync. A change counts only when its GUID is absent from the cached items the connector
 * itself wrote for that principal and source. Sources with such changes are pushed together per
 * device through SyncServer.
 */
package com.gallavio.oxlistener.engine;

import com.gallavio.framework.security.Sync4jPrincipal;
import com.gallavio.ox.items.dao.OXEntityDAO;
import com.gallavio.ox.items.model.OXAccount;
import com.gallavio.oxlistener.dbdao.OXListenerDAO;
import com.gallavio.oxlistener.exception.OXListenerException;
import com.gallavio.oxlistener.service.OXSyncSourceProperty;
import com.gallavio.syncserver.SyncServer;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Checks one OX account: for each device of its user, the sources the device has synchronized
 * whose items OX changed since that sync, less the connector's own writes, are pushed to the
 * device through the sync server.
 */
public class OXListenerManager {

    private Logger log = Logger.getLogger("gallavio.ox");

    private OXAccount oxAccount;
    private OXSyncSourceProperty oxss;
    private OXEntityDAO oxdao;
    private OXListenerDAO oxldao;
    private boolean isDebugMode;

    public OXListenerManager(OXAccount oxAccount, OXSyncSourceProperty oxss, OXEntityDAO oxdao,
            OXListenerDAO oxldao, boolean isDebugMode) {
        this.oxAccount = oxAccount;
        this.oxss = oxss;
        this.oxdao = oxdao;
        this.oxldao = oxldao;
        this.isDebugMode = isDebugMode;
    }

    /**
     * Binds the DAO to the server address and the account first, since every query below goes
     * through it and logs in on its first call.
     */
    public void engine(String OXUrl) throws OXListenerException {
        oxdao.setOXUrl(OXUrl);
        oxdao.setOXAccount(oxAccount);
        // One instant closes every window, so all principals and sources are checked up to the
        // same time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try {
            for (Sync4jPrincipal principal : oxldao.readPrincipalsByUserName(oxAccount.getUsername())) {
                String device = principal.getDeviceId();
                // Excluded devices get no push at all, even when their sources changed.
                if (matches(oxss.getExcludedDevicesRegExp(), device)) {
                    continue;
                }
                // A SIF device gets the SIF contact, event and task sources and content types; any
                // other gets the plain ones plus the combined calendar source.
                boolean sif = matches(oxss.getSifDevicesRegExp(), device);
                Hashtable synchronizedSources = oxldao.readSynchronizedSyncSources(principal);
                Map<String, String> sources = new LinkedHashMap<String, String>();
                if (oxAccount.isPushContacts()) {
                    check(principal, synchronizedSources, now, sources,
                            sif ? oxss.getSyncSourceSIFContact() : oxss.getSyncSourceContact(),
                            sif ? oxss.getContentTypeSIFContact() : oxss.getContentTypeContact(), "contacts");
                }
                if (oxAccount.isPushCalendar()) {
                    check(principal, synchronizedSources, now, sources,
                            sif ? oxss.getSyncSourceSIFEvent() : oxss.getSyncSourceEvent(),
                            sif ? oxss.getContentTypeSIFEvent() : oxss.getContentTypeEvent(), "calendar");
                    check(principal, synchronizedSources, now, sources,
                            sif ? oxss.getSyncSourceSIFTask() : oxss.getSyncSourceTask(),
                            sif ? oxss.getContentTypeSIFTask() : oxss.getContentTypeTask(), "tasks");
                    if (!sif) {
                        // The plain calendar source holds events and tasks both.
                        check(principal, synchronizedSources, now, sources, oxss.getSyncSourceCalendar(),
                                oxss.getContentTypeCalendar(), "calendar", "tasks");
                    }
                }
                // Only a device with at least one changed source is pushed, carrying source name
                // to content type.
                if (!sources.isEmpty()) {
                    SyncServer.push(principal.getUsername(), device, sources);
                }
            }
        } catch (OXListenerException e) {
            // Rethrown as is, so it is not wrapped a second time below.
            throw e;
        } catch (Exception e) {
            throw new OXListenerException("Error checking the OX account of " + oxAccount.getUsername(), e);
        }
    }

    /**
     * A null or empty pattern matches no device; String.matches needs the whole id to match, so
     * pattern dev.* matches dev42 but not mydev42.
     */
    private static boolean matches(String regExp, String device) {
        return regExp != null && regExp.length() > 0 && device != null && device.matches(regExp);
    }

    /**
     * Adds the source to the push when the device has synchronized it and OX holds changes of the
     * modules' folders since then that the connector did not write in that sync.
     */
    private void check(Sync4jPrincipal principal, Hashtable synchronizedSources, Timestamp now,
            Map<String, String> sources, String source, String contentType, String... modules) throws Exception {
        // Sources the device has not synchronized are never pushed.
        if (source == null || !synchronizedSources.containsKey(source)) {
            return;
        }
        // The last sync time of this principal and source opens the window; the Timestamp
        // constructor takes it as milliseconds since the epoch.
        Timestamp since = new Timestamp(oxldao.readLastSyncTime(principal.getId(), source));
        OXAccount cached = oxldao.loadNUDItems(principal.getId(), source);
        if (isDebugMode) {
            log.info("Cached items of source " + source + " of device " + principal.getDeviceId()
                    + cached.printNUDItems("Added") + cached.printNUDItems("Updated") + cached.printNUDItems("Deleted"));
        }
        for (String module : modules) {
            // Sets the module on the shared account, which OXEntityDAO.getModule reads for the
            // request path and GUID prefix; the account keeps the last module after the loop.
            oxAccount.setModule(module);
            for (String folder : oxAccount.getFoldersByModuleName(module)) {
                // Checks stop at the first change found: new items, then updated, then deleted,
                // folder by folder.
                if (changed(oxdao.getNewItems(folder, since, now), cached.getAddedItems())
                        || changed(oxdao.getUpdatedItems(folder, since, now), cached.getUpdatedItems())
                        || changed(oxdao.getDeletedItems(folder, since, now), cached.getDeletedItems())) {
                    sources.put(source, contentType);
                    return;
                }
            }
        }
    }

    /**
     * True when any GUID is not one of the connector's own writes; for [3-101-1000, 3-101-1001]
     * with only 3-101-1000 cached it answers true, and an empty list answers false.
     */
    private static boolean changed(List<String> guids, Map<String, ?> ownWrites) {
        for (String guid : guids) {
            if (!ownWrites.containsKey(guid)) {
                return true;
            }
        }
        return false;
    }
}
