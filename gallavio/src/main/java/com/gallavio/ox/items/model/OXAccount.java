/*
 * Holds one OX user's session ids, OX login data, time zone and module name, the private folder
 * ids for calendar, contacts and tasks, and three maps of added, updated and deleted items.
 * OXEntityManager.setOXAccount hands one instance to both the manager and its DAO, so both read
 * and change the same state. The manager's pruning takes entries out of the item maps through
 * their getters, and each entry is checked by its ItemInfo last-modified time. The folder lists
 * and item maps start empty but can be swapped out by the setters.
 */
package com.gallavio.ox.items.model;

import com.gallavio.pushlistener.service.registry.RegistryEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents the core information and parameters
 * about the OX account.
 */
public class OXAccount extends RegistryEntry implements Serializable {

  private String sessionID;
  private String cookieID;
  private String timeZoneID;
  private String jSessionID;
  private String username;
  private String oxLogin;
  private String oxPassword;
  /**
   * OXEntityManager.checkUserInCache compares this value with the account's current identifier:
   * null gives "insert", an equal value gives "get", any other value gives "refresh".
   */
  private String oxIdentifier;
  private String module;
  //
  // IDs of the private folders, per module
  private List<String> fCalendarIDS   = new ArrayList<String>();
  private List<String> fContactIDS    = new ArrayList<String>();
  private List<String> fTaskIDS       = new ArrayList<String>();
  //
  private HashMap <String, ItemInfo> addedItems   = new HashMap<String, ItemInfo>();
  /**
   * Like addedItems, this map is keyed by item id, and its ItemInfo holds a last-modified time in
   * milliseconds. Pruning compares that time with the sync time.
   */
  private HashMap <String, ItemInfo> updatedItems = new HashMap<String, ItemInfo>();
  private HashMap <String, ItemInfo> deletedItems = new HashMap<String, ItemInfo>();

  // False on default
  private boolean pushContacts;
  private boolean pushCalendar;

  
  public OXAccount() {
  }


  public String getSessionID() {
    return sessionID;
  }

  public String getCookieID() {
    return cookieID;
  }

  public String getOxIdentifier() {
    return oxIdentifier;
  }

  public String getModule() {
    return module;
  }

  /**
   * Returns the live list, not a copy. The setters replace the reference, so the caller's list
   * becomes the account's own.
   */
  public List<String> getFCalendarIDS() {
    return fCalendarIDS;
  }
  
  public List<String> getFContactIDS() {
    return fContactIDS;
  }

  public List<String> getFTaskIDS() {
    return fTaskIDS;
  }

  /**
   * Returns the live map, so entries the manager prunes through this getter are removed from the
   * account itself.
   */
  public HashMap <String, ItemInfo> getAddedItems() {
    return addedItems;
  }

  public HashMap <String, ItemInfo> getUpdatedItems() {
    return updatedItems;
  }

  public HashMap <String, ItemInfo> getDeletedItems() {
    return deletedItems;
  }
  
  public void setSessionID(String _sessionID) {
      this.sessionID = _sessionID;
  }

  public void setCookieID(String _cookieID) {
      this.cookieID = _cookieID;
  }

  public void setOxIdentifier(String _oxIdentifier) {
    this.oxIdentifier = _oxIdentifier;
  }

  public void setModule(String _module) {
    this.module = _module;
  }

  /**
   * Replaces the reference. After a null list, the matching add method throws
   * NullPointerException, and toString leaves the list's entries out.
   */
  public void setFCalendarIDS(List<String> _fCalendarIDS) {
    this.fCalendarIDS = _fCalendarIDS;
  }
  
  public void setFContactIDS(List<String> _fContactIDS) {
    this.fContactIDS = _fContactIDS;
  }

  public void setFTaskIDS(List<String> _fTaskIDS) {
    this.fTaskIDS = _fTaskIDS;
  }

  /**
   * Appends with no duplicate check, so adding the same id twice keeps two copies, and toString
   * prints both.
   */
  public void addFCalendarID(String fCalendarID) {
    this.fCalendarIDS.add(fCalendarID);
  }
  
  public void addFContactID(String fContactID) {
    this.fContactIDS.add(fContactID);
  }

  public void addFTaskID(String fTaskID) {
    this.fTaskIDS.add(fTaskID);
  }

  /**
   * Replaces the reference. After a null map, pruning and printNUDItems("Added") throw
   * NullPointerException, because putAll rejects a null map.
   */
  public void setAddedItems(HashMap<String, ItemInfo> _addedItems) {
    this.addedItems = _addedItems;
  }

  public void setUpdatedItems(HashMap<String, ItemInfo> _updatedItems) {
    this.updatedItems = _updatedItems;
  }

  public void setDeletedItems(HashMap<String, ItemInfo> _deletedItems) {
    this.deletedItems = _deletedItems;
  }

  @Override
  public String toString() {
    // Session and cookie ids are included; login and password are not. Folder ids are appended
    // with no separator, so "12" and "34" print as "1234".
    StringBuilder sb = new StringBuilder();
    sb.append("\nsessionID    : ").append(this.sessionID);
    sb.append("\ncookieID     : ").append(this.cookieID);
    sb.append("\njsessionID   : ").append(this.jSessionID);
    sb.append("\noxIdentifier : ").append(this.oxIdentifier);
    sb.append("\nmodule       : ").append(this.module);
    sb.append("\ntimeZoneId   : ").append(this.timeZoneID);
    // Each folder list is checked for null here, because a setter may have stored null in place of
    // a list.
    if (this.fCalendarIDS != null) {
      sb.append("\nCalendar Folder : ");
      for (int i=0; i<this.fCalendarIDS.size(); i++) {
        sb.append(this.fCalendarIDS.get(i));
      }
    }
    if (this.fContactIDS != null) {
      sb.append("\nContact Folder : ");
      for (int i=0; i<this.fContactIDS.size(); i++) {
        sb.append(this.fContactIDS.get(i));
      }
    }
    if (this.fTaskIDS != null) {
      sb.append("\nTask Folder : ");
      for (int i=0; i<this.fTaskIDS.size(); i++) {
        sb.append(this.fTaskIDS.get(i));
      }
    }
    return sb.toString();
  }

  /**
   * The label must be exactly "Added", "Updated" or "Deleted"; any other label yields only the
   * header. Entries print as [id,lastModified] in HashMap order.
   */
  public String printNUDItems(String label) {
    String id = null;
    ItemInfo value = null;
    StringBuilder sb = new StringBuilder("\n" + label + " Items: ");
    // The chosen map is copied first, so the loop walks a snapshot that other calls changing the
    // account's map cannot disturb.
    Map <String, ItemInfo> nud = new HashMap<String, ItemInfo>();
    // The labels are matched case-sensitively, so "added" prints only the header. A null label
    // throws NullPointerException here.
    if (label.equals("Added")) {
      nud.putAll(this.getAddedItems());
    } else if (label.equals("Updated")) {
      nud.putAll(this.getUpdatedItems());
    } else if (label.equals("Deleted")) {
      nud.putAll(this.getDeletedItems());
    }
    Iterator <String> keys = nud.keySet().iterator();
    while (keys.hasNext()) {
      id = keys.next();
      // A null key is skipped, just as the manager's pruning leaves such entries out.
      if (id != null) {
        value = nud.get(id);
        sb.append("[").append(id).append(",").append(value.getLastModified()).append("] ");
      }
    }
    return sb.toString();
  }


  public String getOxLogin() {
    return oxLogin;
  }


  public void setOxLogin(String oxLogin) {
    this.oxLogin = oxLogin;
  }


  public String getOxPassword() {
    return oxPassword;
  }


  public void setOxPassword(String oxPassword) {
    this.oxPassword = oxPassword;
  }


  public String getUsername() {
    return username;
  }


  public void setUsername(String username) {
    this.username = username;
  }
  
  /**
   * "contacts" returns the contact folders, and "calendar" and "tasks" return their own lists.
   * Any other name returns null, and a null name throws NullPointerException. The returned list is
   * live.
   */
  public List<String> getFoldersByModuleName(String moduleName) {
    // The match is exact and case-sensitive, so "Contacts" or "task" falls through to the null
    // return.
    if (moduleName.equals("contacts")) {
      return this.fContactIDS;
    }
    if (moduleName.equals("calendar")) {
      return this.fCalendarIDS;
    }
    if (moduleName.equals("tasks")) {
      return this.fTaskIDS;
    }
    return null;
  }


  public String getJSessionID() {
    return jSessionID;
  }


  public void setJSessionID(String jSessionID) {
    this.jSessionID = jSessionID;
  }


  public boolean isPushCalendar() {
    return pushCalendar;
  }


  public void setPushCalendar(boolean pushCalendar) {
    this.pushCalendar = pushCalendar;
  }


  public boolean isPushContacts() {
    return pushContacts;
  }


  public void setPushContacts(boolean pushContacts) {
    this.pushContacts = pushContacts;
  }


  public String getTimeZoneID() {
    return timeZoneID;
  }


  public void setTimeZoneID(String timeZoneID) {
    this.timeZoneID = timeZoneID;
  }

}
