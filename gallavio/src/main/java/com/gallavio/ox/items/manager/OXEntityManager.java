/*
 * Base class for per-module PIM managers that sync items with an open-xchange back end. Most
 * public methods forward to the OXEntityDAO in dao and turn its OXAccessException or
 * DBAccessException into an EntityException, so callers deal with one exception type. Nothing here
 * assigns dao, so a subclass must set it before any call. setOXAccount must run before
 * removePreviousSyncItems, which reads the account's added, updated and deleted maps. Helpers
 * build delete requests as JSON, convert yyyy-MM-dd dates in UTC and trim JSON string values to
 * per-field limits.
 */
package com.gallavio.ox.items.manager;

import com.gallavio.common.pim.common.Property;
import com.gallavio.framework.logging.GallavioLogger;
import com.gallavio.framework.logging.GallavioLoggerFactory;
import com.gallavio.ox.exception.DBAccessException;
import com.gallavio.ox.exception.EntityException;
import com.gallavio.ox.exception.OXAccessException;
import com.gallavio.ox.items.dao.OXEntityDAO;
import com.gallavio.ox.items.model.OXAccount;
import com.gallavio.ox.items.model.OXEntity;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This abstract class defines the main methods to handle PIM items managing
 * data storage in an open-xchange DB according to Gallavio core needings.
 */
public abstract class OXEntityManager {

    /**
     * One logger under the gallavio.ox category, shared by every subclass; the item queries build
     * their trace text only when trace is enabled.
     */
    protected static final GallavioLogger log =
            GallavioLoggerFactory.getLogger("gallavio.ox");
    /**
     * Back-end access object; this class never assigns it, yet nearly every method dereferences
     * it.
     */
    protected OXEntityDAO dao;
    /**
     * Account whose added, updated and deleted item maps removePreviousSyncItems prunes; it stays
     * null until setOXAccount is called.
     */
    protected OXAccount oxaccount = null;
    
    public OXEntityManager() {
    }

    public OXEntityDAO getDAO() {
        return dao;
    }


    /**
     * Stores the account here and passes the same instance to the DAO, so both work on one
     * account; dao must already be set or this throws NullPointerException.
     */
    public void setOXAccount(OXAccount _oxa) {
        this.oxaccount = _oxa;
        this.dao.setOXAccount(this.oxaccount);
    }

    public void logout() throws EntityException {
        try {
            this.dao.logout();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while logout process", dbae);
        }
    }

    public List getAllFolders() throws EntityException {
        try {
            return this.dao.getAllFolders();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting all folders.", dbae);
        }
    }
    
    public String getPrivateFolderParentID() throws EntityException {
        try {
            return this.dao.getPrivateFolderParentID();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting PrivateFolder Parent ID.", dbae);
        }
    }
    
    public List<String> getPrivateFolderID(String parentID) throws EntityException {
        try {
            return this.dao.getPrivateFolderID(parentID);
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting Private Folders.", dbae);
        }
    }

    /**
     * Picks the ID that matches the module name, so "contacts" yields a one-element list holding
     * contactsFolderId. An unknown name yields an empty list, and a null name raises a
     * NullPointerException that the catch turns into an EntityException.
     */
    public List<String> getPrivateFolderID(String calendarFolderId, String contactsFolderId,
            String tasksFolderId, String moduleName) throws EntityException {
        List<String> folders = new ArrayList<String>();
        try {
            if (moduleName.equals("calendar")) {
                folders.add(calendarFolderId);
            }
            if (moduleName.equals("contacts")) {
                folders.add(contactsFolderId);
            }
            if (moduleName.equals("tasks")) {
                folders.add(tasksFolderId);
            }
            return folders;
        } catch (Exception e) {
            throw new EntityException("Error while getting Private Folders.", e);
        }
    }

    /**
     * Converts the back end's local current time to UTC by subtracting the zone offset in effect
     * at that instant: with currentTime 10,000,000 in a zone one hour ahead (offset 3,600,000),
     * the result is 6,400,000. An unrecognized timezone ID falls back to GMT and so a zero offset.
     */
    public long getBackEndTime() throws EntityException {
        try {
            TimeZone tz = TimeZone.getTimeZone(this.dao.getConfig("timezone"));
            long now = Long.parseLong(this.dao.getConfig("currentTime"));
            return now - tz.getOffset(now);
        } catch (OXAccessException e) {
            throw new EntityException("Access error while retrieving current back-end time.", e);
        } catch (NumberFormatException e) {
            throw new EntityException("Format error while retrieving current back-end time.", e);
        }
    }

    public String[] getUserConfig() throws EntityException {
        try {
            return this.dao.getUserConfig();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting User Configuration from OX. ", dbae);
        }
    }

    /**
     * A null timestamp selects the DAO overload with no time bound; otherwise the state is judged
     * against t.
     */
    public char getItemState(String id, Timestamp t) throws EntityException {
        try {
            if (t != null) {
                return this.dao.getItemState(id, t);
            } else {
                return this.dao.getItemState(id);
            }
        } catch (OXAccessException ex) {
            throw new EntityException(ex.getMessage());
        }
    }

    public OXAccount getInfoFromCache(String username, long principalID, String sourceURI) throws EntityException {
        try {
            return this.dao.loadUserInformationFromCache(username, principalID, sourceURI);
        } catch (DBAccessException e) {
            throw new EntityException("Error while retrieving User Info from local DB.", e);
        }
    }

    /**
     * Compares the cached identifier with the back end's: no cached identifier gives "insert", a
     * match gives "get" and any other value gives "refresh". oxIdentifier must be non-null
     * whenever a cached identifier exists, since equals is called on it.
     */
    public String checkUserInCache(String username, long principalID, String sourceURI, String oxIdentifier)
    throws EntityException {
        try {
            OXAccount oxa = this.dao.loadUserInformationFromCache(username, principalID, sourceURI);
            String id = oxa.getOxIdentifier();
            if (id == null) {
                return "insert";
            } else if (oxIdentifier.equals(id)) {
                return "get";
            } else {
                return "refresh";
            }
        } catch (DBAccessException e) {
            throw new EntityException("Error while checking Account into local DB.", e);
        }
    }

    /**
     * A null time does nothing. Otherwise the maps are pruned in the order added, updated,
     * deleted, and a failure on one map skips the rest and is wrapped in an EntityException.
     */
    public void removePreviousSyncItems(Timestamp currentSyncTime) throws EntityException {
        if (currentSyncTime == null) {
            return;
        }
        try {
            // 1 = added, 2 = updated, 3 = deleted items
            removePreviousSyncItems(currentSyncTime, 1);
            removePreviousSyncItems(currentSyncTime, 2);
            removePreviousSyncItems(currentSyncTime, 3);
        } catch (Exception e) {
            throw new EntityException("Error while refreshing N-U-D into cached info.", e);
        }
    }

    public void refreshCache(long principalID, String sourceURI) throws EntityException {
        try {
            this.dao.refreshCache(principalID, sourceURI);
        } catch (DBAccessException e) {
            throw new EntityException("Error while refreshing N-U-D items into local DB.", e);
        }
    }

    public void removeItemsFromCache(long principalID, String sourceURI) throws EntityException {
        try {
            this.dao.removeItemsFromCache(principalID, sourceURI);
        } catch (DBAccessException e) {
            throw new EntityException("Error while removing all items from local DB.", e);
        }
    }

    public void removeInfoFromCache(long id, long principalID, String sourceURI) throws EntityException {
        try {
            this.dao.removeInfoFromCache(id, principalID, sourceURI);
        } catch (DBAccessException e) {
            throw new EntityException("Error while removing all info from local DB.", e);
        }
    }

    /**
     * Removes all items of the given folder.
     *
     * @param folder the folder identifier
     * @throws com.gallavio.ox.exception.EntityException
     */
    public abstract void removeAllItems(String folder)
    throws EntityException;

    /**
     * Creates the JSONObject identifying an item to be deleted.
     *
     * @return JSONObject
     * @throws org.json.JSONException
     */
    protected JSONObject createJSONObjectForDelete(String folder, String uid)
    throws JSONException {
        // Both uid and folder must be decimal integers. A null or non-numeric value throws
        // NumberFormatException, which the generic catch turns into a JSONException. For example,
        // uid "42" with folder "7" gives {"id":42,"folder":7}.
        JSONObject jo = new JSONObject();
        try {
            jo.putOpt("id", Integer.parseInt(uid));
            jo.putOpt("folder", Integer.parseInt(folder));
            if (log.isTraceEnabled()) {
                if (uid == null) {
                    log.trace("Created a new JSONObject (UID not yet generated).");
                } else {
                    log.trace("Created a new JSONObject (UID = " + uid + ").");
                }
            }
            return jo;
        } catch (JSONException jse) {
            throw new JSONException("Error while creating the JSONObject");
        } catch (Exception e) {
            throw new JSONException("Error handling UID for the item to be deleted (JSONObject creation)");
        }
    }
    
    /**
     * Wraps the single folder ID, still a string, in a one-element JSON array such as ["7"].
     */
    protected JSONArray createJSONObjectForDeleteAll(String folder)
    throws JSONException {
        try {
            List<String> ids = new ArrayList<String>();
            ids.add(folder);
            return new JSONArray(ids);
        } catch (Exception e) {
            throw new JSONException("Error handling Folder id (JSONObject creation)");
        }
    }

    /**
     * Concatenates the DAO results folder by folder in list order and keeps duplicates. An empty
     * folder list gives an empty result, and the first folder that fails aborts the whole call.
     */
    public List<String> getAllItems(List<String> folders) throws EntityException {
        try {
            String folder = null;
            List<String> items = new ArrayList<String>();
            for (int i=0; i<folders.size(); i++) {
                folder = folders.get(i);
                items.addAll(this.dao.getAllItems(folder));
            }
            return items;
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting all items.", dbae);
        }
    }

    /**
     * Same folder-by-folder concatenation as getAllItems, bounded by since and to, with the
     * combined list written to the trace log; getNewItems and getUpdatedItems below follow the
     * same pattern.
     */
    public List<String> getDeletedItems(List<String> folders, Timestamp since, Timestamp to) throws EntityException {
        try {
            List<String> items = new ArrayList<String>();
            for (int i=0; i<folders.size(); i++) {
                String folder = folders.get(i);
                items.addAll(this.dao.getDeletedItems(folder, since, to));
            }
            if (log.isTraceEnabled()) log.trace(this.printList("Deleted", items));
            return items;
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting deleted items", dbae);
        }
    }

    public List<String> getNewItems(List<String> folders, Timestamp since, Timestamp to) throws EntityException {
        try {
            List<String> items = new ArrayList<String>();
            for (int i=0; i<folders.size(); i++) {
                String folder = folders.get(i);
                items.addAll(this.dao.getNewItems(folder, since, to));
            }
            if (log.isTraceEnabled()) log.trace(this.printList("New", items));
            return items;
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting new items.", dbae);
        }
    }

    public List<String> getUpdatedItems(List<String> folders, Timestamp since, Timestamp to) throws EntityException {
        try {
            List<String> items = new ArrayList<String>();
            for (int i=0; i<folders.size(); i++) {
                String folder = folders.get(i);
                items.addAll(this.dao.getUpdatedItems(folder, since, to));
            }
            if (log.isTraceEnabled()) log.trace(this.printList("Updated", items));
            return items;
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting updated items.", dbae);
        }
    }

    /**
     * Formats a Long (ms) date as a yyyy-MM-dd string in UTC
     */
    protected String convertOXDate(Long oxDate) {
        // A null input returns null instead of throwing, unlike getOXDate; a fresh formatter per
        // call means no SimpleDateFormat instance is shared between threads.
        if (oxDate == null) {
            return null;
        }
        Date d = new Date(oxDate.longValue());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // UTC keeps the day independent of the server's zone: 86,400,000 ms always formats as the
        // day after the epoch.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(d);
    }

    /**
     * Parses a yyyy-MM-dd date in UTC into a Long (ms) date
     */
    protected Long getOXDate(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("Null input string.", -1);
        }
        // set Date and Time format and Time Zone for SimpleDate
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Lenient parsing rolls out-of-range fields over instead of failing, so month 13 becomes
        // January of the next year; text that does not fit the pattern still throws
        // ParseException.
        df.setLenient(true);
        // The result is midnight UTC of the parsed day, so it round-trips through convertOXDate.
        return (df.parse(date)).getTime();
    }

    protected static String stringFrom(Property property) {
        if (property == null) {
            return null;
        } else {
            return property.getPropertyValueAsString();
        }
    }

    /**
     * Truncates in place every value whose string form is longer than the limit entity.maxSizeOf
     * gives for its key, so a 300-character value under a limit of 255 keeps its first 255
     * characters. JSON null values are skipped.
     */
    protected void carve(JSONObject jo, OXEntity entity) {
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jo.optString(key, null);
            if (value != null) {
                int dim = entity.maxSizeOf( key);
                if (value.length() > dim) {
                    try {
                        // put replaces the value of a key that already exists, so the key set
                        // being iterated keeps the same keys.
                        jo.put(key, value.substring(0, dim));
                    } catch (JSONException e) {
                        // Cannot happen: key and value are non-null strings
                    }
                }
            }
        }
    }
    
    /**
     * Builds the trace text: label "New" with items a and b gives a newline and then "New Items:
     * [a] [b] ", and an empty list gives "New Items: NO New found!".
     */
    private String printList(String label, List<String> items) {
        StringBuilder sb = new StringBuilder("\n" + label + " Items: ");
        if (items.size() == 0) {
            sb.append("NO " + label + " found!");
        } else {
            for (int i=0; i<items.size(); i++) {
                sb.append("[" + items.get(i) + "] ");
            }
        }
        return sb.toString();
    }

    /**
     *  Loops over specific Map and removes all objects synchronized before
     *  the current synchronization time
     *
     * @param currentSyncTime
     * @param mapType 1 = added, 2 = updated, 3 = deleted items
     * @throws Exception
     */
    private void removePreviousSyncItems(Timestamp currentSyncTime, int mapType)
    throws Exception {
        // Keys to remove are collected first and removed after the scan, so no map changes while
        // its key iterator is in use.
        ArrayList<String> del = new ArrayList<String>();
        Iterator<String> keys = null;
        if (mapType == 1) {
            keys = this.oxaccount.getAddedItems().keySet().iterator();
        } else if (mapType == 2) {
            keys = this.oxaccount.getUpdatedItems().keySet().iterator();
        } else if (mapType == 3) {
            keys = this.oxaccount.getDeletedItems().keySet().iterator();
        }
        String guid = null;
        long lastModification = 0;
        // Items are dropped only when modified strictly before the sync time: with cTime 1000, an
        // item at 999 is removed and one at 1000 stays.
        long cTime = currentSyncTime.getTime();
        while (keys.hasNext()) {
            guid = keys.next();
            // Null keys are skipped and so are never removed.
            if (guid != null) {
                if (mapType == 1) {
                    lastModification = this.oxaccount.getAddedItems().get(guid).getLastModified();
                } else if (mapType == 2) {
                    lastModification = this.oxaccount.getUpdatedItems().get(guid).getLastModified();
                } else if (mapType == 3) {
                    lastModification = this.oxaccount.getDeletedItems().get(guid).getLastModified();
                }
                if (lastModification < cTime) {
                    del.add(guid);
                }
            }
        }
        // Removes Items
        for (int i=0; i<del.size(); i++) {
            guid = del.get(i);
            if (mapType == 1) {
                this.oxaccount.getAddedItems().remove(guid);
            } else if (mapType == 2) {
                this.oxaccount.getUpdatedItems().remove(guid);
            } else if (mapType == 3) {
                this.oxaccount.getDeletedItems().remove(guid);
            }
        }
    }
}
