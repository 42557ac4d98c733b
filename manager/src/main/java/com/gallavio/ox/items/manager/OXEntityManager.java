package com.gallavio.ox.items.manager;

import com.gallavio.common.pim.common.Property;
import com.gallavio.framework.logging.GallavioLogger;
import com.gallavio.framework.logging.GallavioLoggerFactory;
import com.gallavio.ox.exception.DBAccessException;
import com.gallavio.ox.exception.EntityException;
import com.gallavio.ox.exception.OXAccessException;
import com.gallavio.ox.items.dao.OXEntityDAO;
import com.gallavio.ox.items.model.ItemInfo;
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
 * Abstract class containing all the common methods 
 * to the OX account managers.
 * 
 */
public abstract class OXEntityManager {


    protected static final GallavioLogger log = GallavioLoggerFactory.getLogger("gallavio.ox");

    protected OXEntityDAO dao;

    /**
     * Stays null until setOXAccount. getNUDItems and removePreviousSyncItems dereference it.
     */
    protected OXAccount oxaccount = null;

    public OXEntityDAO getDAO() {
        return dao;
    }

    public void setOXAccount(OXAccount account) {
        oxaccount = account;
        // dao is never assigned in this class. A subclass must set it before this is called.
        this.dao.setOXAccount(oxaccount);
    }

    public void logout() throws EntityException {
        try {
            dao.logout();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while logging out.", dbae);
        }
    }

    public List getAllFolders() throws EntityException {
        try {
            return dao.getAllFolders();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting all folders.", dbae);
        }
    }

    /**
     * Returns the ID of the parent of the private folders.
     *
     */
    public String getPrivateFolderParentID() throws EntityException {
        try {
             return dao.getPrivateFolderParentID();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting the ID of the parent of the private folders.", dbae);
        }
    }

    /*
    * Gets the list of the IDs of the private Folders under the given
    * parent folder
    */
    public List<String> getPrivateFolderID(String parentID) throws EntityException {
        try {
            return dao.getPrivateFolderID(parentID);
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting the ID list of the private folders.", dbae);
        }
    }
    
    /*
    * Returns a list holding the given folder ID that matches the module name
    */
    public List<String> getPrivateFolderID(String calendarFolderId, String contactsFolderId, String tasksFolderId, String moduleName) throws EntityException {
        
        List<String> folders = new ArrayList<String>();
        try {
            
            // The match is exact and case-sensitive. An unknown module gives an empty list, and a
            // null moduleName becomes an EntityException.
            if(moduleName.equals("calendar")) 
                folders.add(calendarFolderId);
            
            if(moduleName.equals("contacts")) 
                folders.add(contactsFolderId);
            
            if(moduleName.equals("tasks")) 
                folders.add(tasksFolderId);
            
            return folders;
       
        } catch (Exception e) {
            throw new EntityException("Error while getting the ID list of the private folders.", e);
        }
    }

    /**
     * Gets the user's current time in milliseconds
     * @return currentTime The milliseconds representing user's current time
     */
    public long getBackEndTime() throws EntityException {
        try {
            TimeZone tz = TimeZone.getTimeZone(dao.getConfig("timezone"));

            long now = Long.parseLong(dao.getConfig("currentTime")); // ox time

            // The OX current time is a wall-clock value in the user's zone. Subtracting the zone
            // offset at that instant gives UTC, e.g. 10:00 in a UTC+1 zone becomes 09:00 UTC.
            return (now - tz.getOffset(now)); // ox time minus ox offset
        } catch (OXAccessException e) {
            throw new EntityException("Access error while retrieving current back-end time.",e);
        } catch (NumberFormatException e) {
            throw new EntityException("Format error while retrieving current back-end time.",e);
        }
    }



    /** Gets data from OX user config.
     * @return The user configuration
     */
    public String[] getUserConfig() throws EntityException {
        try {
            return dao.getUserConfig();
        } catch (OXAccessException dbae) {
            throw new EntityException("Error while getting User Configuration from OX. ", dbae);
        }
    }

    
    public char getItemState(String id, Timestamp t) throws EntityException{
        try {
            // A null timestamp asks for the item state with no time bound.
            if (t != null) {
                return dao.getItemState(id, t);
            } else {
                return dao.getItemState(id);
            }
        } catch (OXAccessException ex) {
            throw new EntityException(ex.getMessage());
        }
        
    }
    
    public OXAccount getInfoFromCache(String username, long principalID, String sourceURI) throws EntityException{
        try {
                 return dao.loadUserInformationFromCache(username, principalID, sourceURI);
        } catch (DBAccessException e) {
            throw new EntityException("Error while retrieving User Info from local DB.", e);
        }
    }
    
    /**
     * Check Account into Cached Info
     * @return "insert", "get" or "refresh"
     */
    public String checkUserInCache(String username, long principalID, String sourceURI,String oxIdentifier) throws EntityException{
       
        try {
            OXAccount oxa = dao.loadUserInformationFromCache(username, principalID, sourceURI);

             // check oxIdentifier value
            String id = oxa.getOxIdentifier();
            // A cached account with no identifier must be inserted. Otherwise it is compared with
            // the identifier just received.
            if(id == null)  return "insert";
                
             if(oxIdentifier.equals(id)){
                 return "get"; //no change into oxIdentifier;
             }else{
                 return "refresh"; // oxIdentifier has changed
             }

        } catch (DBAccessException e) {
            throw new EntityException("Error while checking Account into local DB.", e);
        }
        
    }

    /** Removes from cached data the added, updated and deleted items
     * last modified before the given time.
     * @param currentSyncTime Timestamp representing the current time
     * @throws EntityException
     */
    public void removePreviousSyncItems(Timestamp currentSyncTime) throws EntityException {

        // A null time means nothing to prune, so this returns quietly instead of failing.
        if (currentSyncTime == null) return;
        
        try {
              
                         
             // 1, 2 and 3 select the added, updated and deleted maps. A failure stops the
             // remaining passes, but removals already done stay.
             this.removePreviousSyncItems(currentSyncTime,1);
             this.removePreviousSyncItems(currentSyncTime,2);
             this.removePreviousSyncItems(currentSyncTime,3);
             
             
        } catch (Exception e) {
            throw new EntityException("Error while refreshing N-U-D into cached info.", e) ;
        }
    }
    
    /** 
     *Refresh  N-U-D Items into Cached Info
     */
     public void refreshCache(String username, long principalID, String sourceURI) throws EntityException{
       
        try {

            dao.refreshCache(username, principalID, sourceURI);

        } catch (DBAccessException e) {
            throw new EntityException("Error while refreshing N-U-D items into local DB.", e);
        }
        
    }

    /**
     * Remove Items into Cached Info
     */
     public void removeItemsFromCache(String username, long principalID, String sourceURI) throws EntityException{
       
        try {
            dao.removeItemsFromCache(username, principalID, sourceURI);

        } catch (DBAccessException e) {
            throw new EntityException("Error while removing all items from local DB.", e);
        }

    }

     /**
    * Remove Info stored into Local Cache
    */
     public void removeInfoFromCache(String username, long id, long principalID, String sourceURI) throws EntityException{

       try {

            dao.removeInfoFromCache(username, id, principalID, sourceURI);

        } catch (DBAccessException e) {
            throw new EntityException("Error while removing all info from local DB.", e);
        }
    }

    /*
    * Empties the current folder from all items
    */

    public abstract void removeAllItems(String folder) throws EntityException;

    @SuppressWarnings("unchecked")
    protected JSONObject createJSONObjectForDelete(String folder, String uid) throws JSONException{

        JSONObject jo = new JSONObject();
        try {

                // Both uid and folder must be decimal integers. A parse failure, null included,
                // surfaces as a JSONException with a generic message.
                jo.putOpt("id", Integer.parseInt(uid));
                jo.putOpt("folder", Integer.parseInt(folder));
                if(log.isTraceEnabled()){
                  if(uid == null){
                    log.trace("Created a new JSONObject (UID not yet generated).");
                 }else{
                    log.trace("Created a new JSONObject (UID = "+ uid+ ").");
                }
              }   
        } catch (JSONException jse){
             throw new JSONException("Error while creating the JSONObject");
         } catch (Exception e){
             throw new JSONException("Error handling UID for the item to be deleted (JSONObject creation)");
         }
        return jo;
    }


    @SuppressWarnings("unchecked")
    protected JSONArray createJSONObjectForDeleteAll(String folder) throws JSONException{

        JSONObject jo = new JSONObject();
        JSONArray ja = null;
        try {

            // The folder id goes into the array as a string, e.g. "25" gives ["25"], unlike the
            // numeric ids used for a single delete.
            List<String> ids = new ArrayList<String>();
            ids.add(folder);
            ja = new JSONArray(ids);

        } catch (Exception e){
             throw new JSONException("Error handling Folder id (JSONObject creation)");
        }
        return ja;
    }
    
    /**
     * Get all items IDs from given folders
     * @param folders String List representing the ID of the folder containing the items desired
     * @return List of items IDs contained in folders
     */
    public List<String> getAllItems(List<String> folders) throws EntityException {
        try {

            String folder = null;
            List<String> items = new ArrayList<String>();
            // Results are concatenated in folder order, and duplicates are not removed. A failure
            // in any folder discards everything.
            for(int i=0;i<folders.size();i++){
                folder = (String)folders.get(i);
                items.addAll(dao.getAllItems(folder));
            }
            return items;

        } catch (OXAccessException dbae){
            throw new EntityException("Error while getting all items.", dbae);
        }
    }

    /**
     * Gets the list of deleted items from the local cache.
     * @return the list of deleted items UIDs
     */
    public List<String> getDeletedItems() throws EntityException {
        try {
            return dao.getDeletedItems();
        } catch (OXAccessException dbae){
            throw new EntityException("Error while getting deleted items", dbae);
        }
    }

    /**
     * Gets the list of new items from the local cache.
     * @return the list of new items UIDs
     */
    public List<String> getNewItems() throws EntityException {
        try {
            return dao.getNewItems();
        } catch (OXAccessException dbae){
            throw new EntityException("Error while getting new items.", dbae);
        }
    }

    /**
     * Gets the list of updated items from the local cache.
     * @return the list of updated items UIDs
     */
    public List<String> getUpdatedItems() throws EntityException {
        try {
            return dao.getUpdatedItems();
        } catch (OXAccessException dbae){
            throw new EntityException("Error while getting updated items.", dbae);
        }
    }

    /**
     * Getting N/U/D Items from OX to put into local cache
     * @param moduleName The name of the OX module
     * @param since An OX Date telling us when the modifications to the items started
     * @param to The instant at which the modifications ended
     */
    public void getNUDItems(String moduleName,
            Timestamp since, Timestamp to) throws OXAccessException {
        try {
             List<String> folders = null;
             // The module is set on the account before its folder list is read. An unknown
             // moduleName leaves folders null, and the resulting exception is rethrown as
             // OXAccessException.
             if(moduleName.equals("calendar")){
                oxaccount.setModule("calendar");    //following 2 line to get folderID from oxaccount
                folders = oxaccount.getFCalendarIDS();
            } else if(moduleName.equals("tasks")){
                oxaccount.setModule("tasks");
                folders = oxaccount.getFTaskIDS();
            } else if(moduleName.equals("contacts")){
                folders = oxaccount.getFContactIDS();
            }
            for(int i=0;i<folders.size();i++){
                String folder = (String)folders.get(i);
                // Every folder is queried with the same since and to bounds.
                dao.getNUDItems(folder, since, to,false, false);
            }
            
        } catch (NumberFormatException ex) {
            throw new OXAccessException(ex.getMessage(),ex);
        } catch (OXAccessException ex1) {
            throw new OXAccessException(ex1.getMessage(),ex1);
        } catch (Exception ex2) {
            throw new OXAccessException(ex2.getMessage(),ex2);
        }
    }

    /**
     * Formats in UTC so that getOXDate reads the value back unchanged, e.g. 1089331200000 gives
     * "2004-07-09".
     */
    protected String convertOXDate(Long oxDate) {

        if (oxDate == null) {
            return null;
        }

        Date d = new Date(oxDate.longValue());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(d);
    }

    // expects yyyy-MM-dd format
    protected Long getOXDate(String date)
        throws ParseException {

        if (date == null) {
            // A null input is reported as a ParseException, so callers handle a single exception
            // type.
            throw new ParseException("Null input string.", -1);
        }

        // Parses the date in the UTC time zone
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone( TimeZone.getTimeZone("UTC"));

        // With lenient parsing, out-of-range days roll over, e.g. "2004-02-30" parses as
        // 2004-03-01.
        df.setLenient(true);
        return df.parse(date).getTime(); 
    }

    /** Returns the value of the given property as a String
     * @param property the Property the value of which has to be returned
     * @return the value of the given property as a String
     */
    protected static String stringFrom(Property property) {
        if (property == null) {
            return null;
        }

        return property.getPropertyValueAsString();
    }

    /**
     * Carves attributes longer than available on entity
     *
     * @param jo
     * @param entity
     */
    protected void carve(JSONObject jo, OXEntity entity) {

        // Any value longer than entity.maxSizeOf(key) is cut to that length. put only replaces the
        // value of an existing key, so the iteration continues. maxSizeOf must not be negative or
        // substring throws.
        Iterator<String> keys = jo.keys();
        while(keys.hasNext()){
            String key = keys.next();

            String value = jo.optString(key, null);
            if ( value != null) {
                int dim = entity.maxSizeOf(key);
                if(value.length() > dim){
                    try {
                        // If the put fails, the original value is left as it was.
                        jo.put(key, value.substring(0,dim) );
                    } catch (JSONException ex) {}

                }
            }
        }
    }


     private String printList(String label, List<String> items){
		StringBuilder sb = new StringBuilder("\n" + label + " Items: ");
		if(items.size() == 0){
                    sb.append("NO " + label + " found!");
                }else{
                    for(int i=0; i<items.size(); i++){
                        sb.append("[" + (String)items.get(i) + "] ");
          }
        }
        return sb.toString();
    }

     /* Removes from the cached Added (1), Updated (2) or Deleted (3) map
      * the items last modified before the given time.
      */
    private void removePreviousSyncItems(Timestamp currentSyncTime, int mapType) throws Exception{

        // Keys are collected first and removed in a second loop. Removing through the map while
        // iterating its keySet would throw ConcurrentModificationException for the standard Map
        // implementations.
        ArrayList del = new ArrayList();
        Iterator<String> keys = null;

        // A mapType outside 1 to 3 leaves keys null, and the loop below throws.
        if(mapType == 1)
            keys = (oxaccount.getAddedItems()).keySet().iterator();
        else if(mapType == 2)
            keys = (oxaccount.getUpdatedItems()).keySet().iterator();
        else if(mapType == 3)
            keys = (oxaccount.getDeletedItems()).keySet().iterator();

        String guid = null;
        long lastModification = 0;
        long cTime = currentSyncTime.getTime();

        while(keys.hasNext()){

            guid = keys.next();   

            if(guid != null){

                   if(mapType == 1)
                       lastModification = ((ItemInfo)(oxaccount.getAddedItems()).get(guid)).getLastModified();
                   else if(mapType == 2)
                        lastModification = ((ItemInfo)(oxaccount.getUpdatedItems()).get(guid)).getLastModified();
                   else if(mapType == 3)
                       lastModification = ((ItemInfo)(oxaccount.getDeletedItems()).get(guid)).getLastModified();

                   // The comparison is strict, so an item modified exactly at the sync time is
                   // kept.
                   if(lastModification < cTime)
                         del.add(guid);
                   
            }          

          
        }

         for(int i=0; i<del.size(); i++){
            
           guid = (String)del.get(i);
           if(mapType == 1) (oxaccount.getAddedItems()).remove(guid);
           else if(mapType == 2) (oxaccount.getUpdatedItems()).remove(guid);
           else if(mapType == 3) (oxaccount.getDeletedItems()).remove(guid);
       }

    }


}
