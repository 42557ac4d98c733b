/*
 * Reads the OX push listener's state from the sync database: OX accounts by id, OX identifier or
 * username, the item GUIDs and N/U/D change status stored per principal and sync source, last sync
 * times, principals by username, and the sync sources a principal has synchronized. Each public
 * method takes its own connection from DBConnectionProvider and runs one prepared statement from
 * Query. It maps the rows and hands connection, statement and result set to DBTools.close in a
 * finally block, so no state is shared between calls. The account lookups map rows through
 * createOXAccount, which decrypts the stored password and yields null when a row cannot be mapped.
 */
package com.gallavio.oxlistener.dbdao;

import com.gallavio.framework.security.Sync4jPrincipal;
import com.gallavio.framework.tools.DBTools;
import com.gallavio.framework.tools.encryption.EncryptionTool;
import com.gallavio.ox.items.model.ItemInfo;
import com.gallavio.ox.items.model.OXAccount;
import com.gallavio.ox.util.Utility;
import com.gallavio.oxlistener.exception.AccountNotFoundException;
import com.gallavio.oxlistener.exception.OXListenerException;
import com.gallavio.pushlistener.service.DBConnectionProvider;
import com.gallavio.pushlistener.service.registry.dao.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The OX Listener Data Access Object
 */
public class OXListenerDAO {
    
    /**
     * Every trace message below is guarded by isTraceEnabled, so its strings are only built when
     * trace logging is on for this logger.
     */
    private Logger log = Logger.getLogger("gallavio.ox");

    /**
     * gets an OXAccount from a given account id
     * @param accountID
     * @return an OXAccount object containing all the needed data
     * @throws DataAccessException
     * @throws AccountNotFoundException
     */
    public OXAccount getAccountFromAccountID(long accountID) throws DataAccessException, AccountNotFoundException {

        // Stays null when no row matches or when createOXAccount could not map the row it was
        // given.
        OXAccount oxa = null;
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            connection = DBConnectionProvider.getConnection();
            ps = connection.prepareStatement(Query.SQL_READ_OX_ACCOUNT);
            ps.setLong(1, accountID);

            rs = ps.executeQuery();

            // Each row overwrites oxa, so if several rows share the id the last one read wins.
            while (rs.next()) {
                oxa = createOXAccount(rs);
            }
            
            // Covers both an empty result and a last row that createOXAccount turned into null.
            if (oxa == null) {
                throw new AccountNotFoundException("account with accountID " + accountID + " not found");
            }

            // Closes the statement on the success path and nulls it, so the finally hands null
            // rather than the closed statement to DBTools.close.
            ps.close();ps=null;

        } catch (AccountNotFoundException e) {
            // The not-found exception thrown just above lands here and is wrapped, so callers get
            // an AccountNotFoundException whose cause carries the account id message.
            throw new AccountNotFoundException("Error getting Account ", e);
        } catch (SQLException e) {
            throw new DataAccessException("Error (sql) getting Account from DB ", e);
        } catch (Exception e) {
            // Any other failure, runtime errors included, reaches the caller as a
            // DataAccessException.
            throw new DataAccessException("Error (generic) getting Account from DB ", e);
        } finally {
            DBTools.close(connection, ps, rs);
        }

        return oxa;
    }

    /**
     * gets an AccountID from a given oxidentifier
     * @param oxidentifier
     * @return an long containing the account id
     * @throws DataAccessException
     * @throws AccountNotFoundException
     */
    public long getAccountIDFromOXIdentifier(long oxidentifier) throws DataAccessException, AccountNotFoundException {

        // -1 is the not-found marker, so a stored id of -1 would also be reported as not found.
        long id = -1;
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            connection = DBConnectionProvider.getConnection();
            ps = connection.prepareStatement(Query.SQL_READ_OX_ACCOUNT_ID);
            ps.setLong(1, oxidentifier);

            rs = ps.executeQuery();

             // With several rows for one identifier the id of the last row read is returned.
             while (rs.next()) {
                 id = rs.getLong(1);
            }

            if (id==-1) {
                throw new AccountNotFoundException("account with ox identifier " + oxidentifier + " not found");
            }

            ps.close();ps=null;

        } catch (AccountNotFoundException e) {
            // Wrapped the same way as in getAccountFromAccountID, keeping the identifier message
            // as the cause.
            throw new AccountNotFoundException("Error getting Account ID ", e);
        } catch (SQLException e) {
            throw new DataAccessException("Error (sql) getting Account ID from DB ", e);
        } catch (Exception e) {
            throw new DataAccessException("Error (generic) getting Account ID from DB ", e);
        } finally {
            DBTools.close(connection, ps, rs);
        }

        return id;
    }
    
    /**
     * returns local items from cache
     * @param principal
     * @param sourceURI
     * @return an Arraylist of Strings containing GUIDs
     * @throws DataAccessException
     * @throws AccountNotFoundException
     */
    public ArrayList getLocalItem(long principal, String sourceURI) throws DataAccessException, AccountNotFoundException {

        // Callers get an empty list, not null, when the principal has no items for the source;
        // each element is a guid column value.
        ArrayList itemGuidsFromSync = new ArrayList();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            connection = DBConnectionProvider.getConnection();
            ps = connection.prepareStatement(Query.SELECT_ACCOUNT_ITEMS);
            ps.setLong(1, principal);
            ps.setString(2, sourceURI);

            rs = ps.executeQuery();
            while (rs.next()) {
                itemGuidsFromSync.add(rs.getString(1));
            }

            ps.close();ps=null;

        } catch (SQLException e) {
            throw new DataAccessException("Error (sql) getting Local Item from DB ", e);
        } catch (Exception e) {
            throw new DataAccessException("Error (generic) getting Local Item from DB ", e);
        } finally {
            DBTools.close(connection, ps, rs);
        }

        return itemGuidsFromSync;
    }


    /**
     * Read from sync database the start_sync from sources.
     *
     * @return the start sync time of the given source
     */
    public long readLastSyncTime(long principal, String name) throws Exception {

        if (log.isTraceEnabled()) {
            log.trace("Reading last sync time from database for principal '"+principal+"' and sourceURI '"+name+"'");
        }

        Connection con    = null;
        PreparedStatement ps     = null;
        ResultSet         rs     = null;

        // Returned as -1 when no last_sync row exists for the principal and source.
        long time = -1;

        try {

            con = DBConnectionProvider.getConnection();

            ps = con.prepareStatement(Query.SQL_READ_LASTSYNC);

            ps.setLong(1, principal);
            ps.setString (2, name);

            rs  = ps.executeQuery();

            int count=0;
            while (rs.next()) {
                // The pre-increment makes the second row raise the count to 2 and throw, so at
                // most one start_sync is accepted. SQL errors are not wrapped and leave through
                // the throws Exception clause.
                if(++count>1){
                    throw new OXListenerException("PimListenerDao.readLastSyncTime: more than one record found");
                }
                time = rs.getLong(1);
            }
        } finally {
            DBTools.close(con, ps, rs);
            // Running in finally, this trace also appears on failure, showing -1 or the value read
            // before the error.
            if (log.isTraceEnabled()) {

                StringBuilder sb = new StringBuilder("sql: ");
                sb.append(Query.SQL_READ_LASTSYNC)
                        .append("\n> ").append("parameter 1: ").append(principal)
                        .append("\n> ").append("parameter 2: ").append(name)
                        .append("\n> ").append("last sync  : ").append(time);

                log.trace(sb.toString());
            }

        }
        return time;
    }

    /**
     * Reads the principals from sync database given the username
     * @return the principals
     */
    public List<Sync4jPrincipal> readPrincipalsByUserName(String username) throws OXListenerException {

        if (log.isTraceEnabled()) {
            log.trace("Reading principals with username '"+username+"'");
        }
            
        Connection con  = null;
        PreparedStatement ps   = null;
        ResultSet         rs   = null;

        // Created before the query so an empty list is returned when no principal has this
        // username.
        List<Sync4jPrincipal> principals = new ArrayList<Sync4jPrincipal >();
        Sync4jPrincipal principal = null ;


        try {

            con = DBConnectionProvider.getConnection();

            ps = con.prepareStatement(Query.SQL_READ_PRINCIPALS);

            ps.setString(1, username);

            // Execute query
            rs = ps.executeQuery();

           
            // Read results
            while (rs.next() ) {
                // Columns are read by name, so SQL_READ_PRINCIPALS must keep selecting id, device
                // and username.
                principal = new Sync4jPrincipal();
                principal.setId      (rs.getInt         ("id"       ));
                principal.setDeviceId(rs.getString      ("device"   ));
                principal.setUsername(rs.getString      ("username" ));

                principals.add(principal);
            }

        } catch (Exception e) {
            // Every failure, SQL or runtime, is logged with the username and wrapped.
            String errmsg = "Exception reading principal with username: "+username;
            log.error(errmsg, e);
            throw new OXListenerException(errmsg, e);
        } finally {

            DBTools.close(con, ps, rs);

            if (log.isTraceEnabled()) {

                StringBuilder sb = new StringBuilder("sql: ");
                sb.append(Query.SQL_READ_PRINCIPALS)
                        .append("\n> ").append("parameter 1: ").append(username)
                        .append("\n> ").append("result     : ");

                if(principals!=null && principals.size()!=0){
                    for(Sync4jPrincipal tmp:principals){
                        sb.append("\n  - principal: "+ tmp);
                    }
                }else{
                    sb.append("No principal");
                }

                log.trace(sb.toString());
            }
        }

        return principals;
    }

    /**
     * Reads the list of synchronized syncsources for the principal
     * @return a list of syncsources
     */
    public Hashtable readSynchronizedSyncSources(Sync4jPrincipal principal) throws OXListenerException {


        if (log.isTraceEnabled()) {
            log.trace("Reading list of syncsouces for principal '"+principal+"'");
        }

        Connection con  = null;
        PreparedStatement ps   = null;
        ResultSet         rs   = null;

        Hashtable syncSources = null;

        try {

            syncSources = new Hashtable();

            con = DBConnectionProvider.getConnection();

            ps = con.prepareStatement(Query.SQL_READ_SYNC_SOURCES);

            ps.setLong(1, principal.getId());

            // Execute query
            rs = ps.executeQuery();

            // Read results
            while (rs.next() ) {

                // Maps sync_source to end_sync read as a string. Rows arrive ordered by start_sync
                // and put replaces, so a source listed twice keeps the row with the later
                // start_sync. Hashtable rejects null keys and values, so a null column throws
                // NullPointerException, which the catch wraps.
                syncSources.put(rs.getString(1), rs.getString(2));
            }


        } catch (Exception e) {
            throw new OXListenerException("Error reading synchronized syncsources",e);
        } finally {

            DBTools.close(con, ps, rs);

            if (log.isTraceEnabled()) {

                StringBuilder sb = new StringBuilder("sql: ");
                sb.append(Query.SQL_READ_SYNC_SOURCES)
                        .append("\n> ").append("parameter 1: ").append(principal.getId())
                        .append("\n> ").append("results   found : "+syncSources.size());
                
                log.trace(sb.toString());
            }
        }

        return syncSources;
        
    }

    /**
     * loads OX account from the database
     * @param username
     * @return the account, or null if it is not found or its row cannot be mapped
     */
    public OXAccount getAccountInfoFromCache(String username) throws OXListenerException{

        if (log.isTraceEnabled()) {
            log.trace("OXEntityDAO start OX Account Information and Cached NUD Items");
        }

        // Overwritten below. The method returns null when no row exists or when the row cannot be
        // mapped. Only the first matching row is used.
        OXAccount oxa = new OXAccount();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            connection = DBConnectionProvider.getConnection();

            ps = connection.prepareStatement(Query.SELECT_ACCOUNT);
            ps.setString(1, username);
            rs = ps.executeQuery();

            oxa = rs.next() ? createOXAccount(rs) : null;

        } catch(SQLException ex) {
            // SQL errors are logged and thrown on with their cause. Other runtime errors still propagate.
            log.error("Error loading user info from cache ");
            throw new OXListenerException("Error loading user info from cache", ex);
        }
        finally {
            DBTools.close(connection, ps, rs);
        }

        return oxa;
    }

    /**
     * Any decryption failure is replaced by a plain Exception without the original cause;
     * createOXAccount catches it and returns null.
     */
    private String getTextPlainPassword(String encryptedPassword) throws Exception {
        try{
           return EncryptionTool.decrypt(encryptedPassword);
        }
        catch(Exception e)
        {
            throw new Exception("Error handling password decryption");
        }
    }
    
    /**
     * Maps the current row by column position 1 to 11, so the select lists of SQL_READ_OX_ACCOUNT
     * and SELECT_ACCOUNT must keep this order. Any failure is logged and turned into a null
     * result, which the callers treat as no account.
     */
    private OXAccount createOXAccount(ResultSet rs) {
        OXAccount oxAccount = new OXAccount();
        try {
            oxAccount.setId(rs.getLong(1));
            oxAccount.setUsername(rs.getString(2));
            oxAccount.setOxLogin(rs.getString(3));
            oxAccount.setOxPassword (getTextPlainPassword(rs.getString(4)));
            oxAccount.setOxIdentifier(rs.getString(5));
            // Only "Y", in either case, gives true; a null column throws NullPointerException and
            // the whole account maps to null.
            oxAccount.setPushContacts(rs.getString(6).equalsIgnoreCase("Y"));
            oxAccount.setPushCalendar(rs.getString(7).equalsIgnoreCase("Y"));
            String foldersField = rs.getString(8);
            // A null folder column leaves that folder id field as OXAccount sets it; otherwise
            // Utility.getFolderIds parses the stored text.
            if (foldersField!=null) oxAccount.setFCalendarIDS(Utility.getFolderIds(foldersField));
            foldersField = rs.getString(9);
            if (foldersField!=null) oxAccount.setFContactIDS(Utility.getFolderIds(foldersField));
            foldersField = rs.getString(10);
            if (foldersField!=null) oxAccount.setFTaskIDS(Utility.getFolderIds(foldersField));
            oxAccount.setTimeZoneID(rs.getString(11));

            // The trace line omits the decrypted password.
            if (log.isTraceEnabled()) {
                    log.trace(new StringBuilder().append("id:[").append(oxAccount.getId()).append("] username:[").append(oxAccount.getUsername()).append("] ")
                            .append("login:[").append(oxAccount.getOxLogin()).append("] ")
                            .append("push_contacts:[").append(oxAccount.isPushContacts()).append("]")
                            .append("push_calendars:[").append(oxAccount.isPushCalendar()).append("]").toString());
            }


            return oxAccount;

        } catch (Exception ex)
        {
            log.error(ex.getMessage(),ex);
            return null;
        }
    }


    /**
     * Returns a fresh OXAccount used only as a holder for the change maps of one principal and
     * sync source; its account fields are never read from the database here.
     */
    public OXAccount loadNUDItems(long principalID, String sourceURI) throws OXListenerException{

        if (log.isTraceEnabled()) {
            log.trace("OXEntityDAO start OX Account Information and Cached NUD Items");
        }

        OXAccount oxa = new OXAccount();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            connection = DBConnectionProvider.getConnection();

            ps = connection.prepareStatement(Query.SELECT_LAST_SYNC_ITEMS);
            ps.setLong(1, principalID);
            ps.setString(2, sourceURI);
            rs = ps.executeQuery();

            String status=null;
            String GUID=null;
            long lastModified=0;

            ItemInfo itemInfo=null;
            while (rs.next()) {
                status=rs.getString(1);
                GUID=rs.getString(2);
                // last_update is read as a long, and JDBC's getLong gives 0 for SQL NULL.
                lastModified=rs.getLong(3);

                itemInfo = new ItemInfo();
                itemInfo.setGUID(GUID);
                itemInfo.setLastModified(lastModified);


                // Example: row ("u", "g1", 100) goes into the updated items under key "g1" with
                // lastModified 100. A null status or any code other than N, U or D is skipped, and
                // a repeated GUID in one status replaces the earlier entry.
                if (status!=null) {
                    if (status.equalsIgnoreCase("N")) oxa.getAddedItems().put(GUID, itemInfo);
                    else if (status.equalsIgnoreCase("U")) oxa.getUpdatedItems().put(GUID, itemInfo);
                    else if (status.equalsIgnoreCase("D")) oxa.getDeletedItems().put(GUID, itemInfo);
                }
            }

        } catch (Exception ex)
        {
            // Every failure is wrapped into OXListenerException with the original as cause.
            throw new OXListenerException(ex);
        }
        finally {
            DBTools.close(connection, ps, rs);
        }

        return oxa;
    }

}
