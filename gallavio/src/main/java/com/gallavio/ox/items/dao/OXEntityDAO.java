package com.gallavio.ox.items.dao;

import com.gallavio.framework.logging.GallavioLogger;
import com.gallavio.framework.logging.GallavioLoggerFactory;
import com.gallavio.framework.tools.DBTools;
import com.gallavio.ox.exception.DBAccessException;
import com.gallavio.ox.exception.OXAccessException;
import com.gallavio.ox.exception.OXConfigException;
import com.gallavio.ox.items.model.ItemInfo;
import com.gallavio.ox.items.model.OXAccount;
import com.gallavio.ox.util.Utility;
import com.gallavio.oxlistener.dbdao.OXListenerDAO;
import com.gallavio.oxlistener.dbdao.Query;
import com.gallavio.pushlistener.service.DBConnectionProvider;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works as the account on the OX server, over its HTTP API, on the account's module (contacts,
 * calendar or tasks), and keeps the account's local cache. Item lists are GUIDs. The first call
 * logs in and keeps the session, the cookie and the JSESSIONID on the account.
 */
public class OXEntityDAO {

    protected static final GallavioLogger log = GallavioLoggerFactory.getLogger("gallavio.ox");

    private static final String SETTINGS_FILE = "ox.properties";

    private static final HttpClient client = HttpClient.newHttpClient();

    protected OXAccount oxaccount = null;

    private String OXUrl;

    /**
     * Reads the OX server's address from the settings file ox.properties (ox.url).
     */
    public void init() throws OXConfigException {
        try (InputStream in = OXEntityDAO.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            Properties settings = new Properties();
            settings.load(in);
            String url = settings.getProperty("ox.url");
            if (url == null) {
                throw new OXConfigException("ox.url is missing in " + SETTINGS_FILE);
            }
            setOXUrl(url);
        } catch (OXConfigException e) {
            throw e;
        } catch (Exception e) {
            throw new OXConfigException("Unable to read " + SETTINGS_FILE, e);
        }
    }

    public void setOXUrl(String OXUrl) {
        this.OXUrl = OXUrl;
    }

    public void setOXAccount(OXAccount oxaccount) {
        this.oxaccount = oxaccount;
    }

    /**
     * The module of the items: the account's.
     */
    protected String getModule() {
        return oxaccount.getModule();
    }

    public void logout() throws OXAccessException {
        if (oxaccount == null || oxaccount.getSessionID() == null) {
            return;
        }
        call("login", "action=logout", null);
        oxaccount.setSessionID(null);
        oxaccount.setCookieID(null);
        oxaccount.setJSessionID(null);
    }

    /**
     * The ids of the root folders and of the folders under them.
     */
    public List<String> getAllFolders() throws OXAccessException {
        List<String> folders = new ArrayList<String>();
        for (String root : column(call("folders", "action=root&columns=1,300", null), 0)) {
            folders.add(root);
            folders.addAll(getPrivateFolderID(root));
        }
        return folders;
    }

    public String getPrivateFolderParentID() throws OXAccessException {
        JSONArray rows = call("folders", "action=root&columns=1,300", null).getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            if ("private".equals(rows.getJSONArray(i).optString(1))) {
                return rows.getJSONArray(i).get(0).toString();
            }
        }
        throw new OXAccessException("No private folder on the OX server");
    }

    public List<String> getPrivateFolderID(String parentID) throws OXAccessException {
        return column(call("folders", "action=list&columns=1,300,301&parent=" + encode(parentID), null), 0);
    }

    public String getConfig(String path) throws OXAccessException {
        return call("config/" + path, "", null).get("data").toString();
    }

    /**
     * The default calendar, contacts and tasks folder ids, in that order.
     */
    public String[] getUserConfig() throws OXAccessException {
        return new String[] {getConfig("folder/calendar"), getConfig("folder/contacts"), getConfig("folder/tasks")};
    }

    /**
     * N, U or D for an item created, modified or deleted after the time, S for one unchanged.
     */
    public char getItemState(String guid, Timestamp t) throws OXAccessException {
        String[] ids = ids(guid);
        JSONArray rows = updates(ids[1], t.getTime());
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null && rows.get(i).toString().equals(ids[2])) {
                return 'D';
            }
            if (row != null && row.get(0).toString().equals(ids[2])) {
                return row.getLong(1) > t.getTime() ? 'N' : 'U';
            }
        }
        return 'S';
    }

    /**
     * N while the item is there, D once it is not.
     */
    public char getItemState(String guid) throws OXAccessException {
        char state = getItemState(guid, new Timestamp(0));
        return state == 'S' ? 'D' : state;
    }

    public List<String> getAllItems(String folder) throws OXAccessException {
        return guids(folder, column(call(getModule(), "action=all&columns=1&folder=" + encode(folder), null), 0));
    }

    public JSONObject getItem(String folder, String id) throws OXAccessException {
        return call(getModule(), "action=get&id=" + encode(id) + "&folder=" + encode(folder), null).getJSONObject("data");
    }

    /**
     * The items of the folder created after since, until to.
     */
    public List<String> getNewItems(String folder, Timestamp since, Timestamp to) throws OXAccessException {
        return changedItems(folder, since, to, 1);
    }

    /**
     * The items of the folder created before since and modified after it, until to.
     */
    public List<String> getUpdatedItems(String folder, Timestamp since, Timestamp to) throws OXAccessException {
        return changedItems(folder, since, to, 2);
    }

    /**
     * The items of the folder deleted after since.
     */
    public List<String> getDeletedItems(String folder, Timestamp since, Timestamp to) throws OXAccessException {
        return changedItems(folder, since, to, 0);
    }

    /**
     * Empties each folder of the array.
     */
    public void removeAllItems(JSONArray folders) throws OXAccessException {
        JSONArray notCleared = call("folders", "action=clear", folders).getJSONArray("data");
        if (notCleared.length() > 0) {
            throw new OXAccessException("Folders not cleared: " + notCleared);
        }
    }

    /**
     * The cached account of the user, with the N/U/D items cached for the principal and source.
     * With nothing cached, an account with no OX identifier.
     */
    public OXAccount loadUserInformationFromCache(String username, long principalID, String sourceURI)
            throws DBAccessException {
        try {
            OXListenerDAO oxldao = new OXListenerDAO();
            OXAccount oxa = oxldao.getAccountInfoFromCache(username);
            if (oxa == null) {
                oxa = new OXAccount();
            }
            OXAccount nud = oxldao.loadNUDItems(principalID, sourceURI);
            oxa.setAddedItems(nud.getAddedItems());
            oxa.setUpdatedItems(nud.getUpdatedItems());
            oxa.setDeletedItems(nud.getDeletedItems());
            return oxa;
        } catch (Exception e) {
            throw new DBAccessException("Error loading the cached account of " + username, e);
        }
    }

    /**
     * Replaces the cached items of the principal and source with the account's N/U/D maps.
     */
    public void refreshCache(long principalID, String sourceURI) throws DBAccessException {
        removeItemsFromCache(principalID, sourceURI);
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DBConnectionProvider.getConnection();
            ps = connection.prepareStatement(Query.INSERT_ACCOUNT_ITEM);
            insertItems(ps, principalID, sourceURI, "N", oxaccount.getAddedItems());
            insertItems(ps, principalID, sourceURI, "U", oxaccount.getUpdatedItems());
            insertItems(ps, principalID, sourceURI, "D", oxaccount.getDeletedItems());
        } catch (Exception e) {
            throw new DBAccessException("Error refreshing the cached items", e);
        } finally {
            DBTools.close(connection, ps, null);
        }
    }

    public void removeItemsFromCache(long principalID, String sourceURI) throws DBAccessException {
        update(Query.DELETE_ACCOUNT_ITEMS, principalID, sourceURI);
    }

    /**
     * Removes the cached account with this id and its items for the principal and source.
     */
    public void removeInfoFromCache(long id, long principalID, String sourceURI) throws DBAccessException {
        update(Query.DELETE_ACCOUNT, id);
        removeItemsFromCache(principalID, sourceURI);
    }

    //---------------------------------------------------------------- Protected

    /**
     * Calls the OX server as the account; a body makes it a PUT. Answers the reply, whose "data"
     * and "timestamp" the callers read.
     */
    protected JSONObject call(String path, String query, Object body) throws OXAccessException {
        if (oxaccount.getSessionID() == null) {
            login();
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(OXUrl + "/" + path + "?" + query
                + "&session=" + encode(oxaccount.getSessionID())))
                .header("Cookie", oxaccount.getJSessionID() + "; " + oxaccount.getCookieID());
        if (body != null) {
            request.PUT(HttpRequest.BodyPublishers.ofString(body.toString()));
        }
        return reply(send(request.build()));
    }

    protected static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * The GUIDs of the objects of the folder.
     */
    protected List<String> guids(String folder, List<String> ids) throws OXAccessException {
        try {
            String module = Utility.getFolderId(getModule());
            List<String> guids = new ArrayList<String>();
            for (String id : ids) {
                guids.add(Utility.getGUIDFromIds(module, folder, id));
            }
            return guids;
        } catch (Exception e) {
            throw new OXAccessException("Error building the GUIDs", e);
        }
    }

    /**
     * One column of the rows of the reply's data.
     */
    protected static List<String> column(JSONObject reply, int index) {
        JSONArray rows = reply.getJSONArray("data");
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONArray(i).get(index).toString());
        }
        return values;
    }

    //---------------------------------------------------------------- Private

    private void login() throws OXAccessException {
        String form = "name=" + encode(oxaccount.getOxLogin()) + "&password=" + encode(oxaccount.getOxPassword());
        HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(OXUrl + "/login?action=login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build());
        oxaccount.setSessionID(reply(response).getString("session"));
        for (String cookie : response.headers().allValues("Set-Cookie")) {
            String value = cookie.split(";")[0];
            if (value.startsWith("JSESSIONID=")) {
                oxaccount.setJSessionID(value);
            } else {
                oxaccount.setCookieID(value);
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("Logged in to OX as " + oxaccount.getOxLogin());
        }
    }

    private HttpResponse<String> send(HttpRequest request) throws OXAccessException {
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new OXAccessException("Error calling the OX server at " + request.uri().getPath(), e);
        }
    }

    private static JSONObject reply(HttpResponse<String> response) throws OXAccessException {
        try {
            JSONObject reply = new JSONObject(response.body());
            if (reply.has("error")) {
                throw new OXAccessException("OX error: " + reply.get("error"));
            }
            return reply;
        } catch (OXAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new OXAccessException("Unreadable reply from the OX server", e);
        }
    }

    private String[] ids(String guid) throws OXAccessException {
        try {
            return Utility.getIdsFromGUID(guid);
        } catch (Exception e) {
            throw new OXAccessException(e.getMessage(), e);
        }
    }

    private JSONArray updates(String folder, long since) throws OXAccessException {
        return call(getModule(), "action=updates&columns=1,4,5&folder=" + encode(folder) + "&timestamp=" + since, null)
                .getJSONArray("data");
    }

    /**
     * kind 1: created after since; 2: created before since and modified after it; both until to.
     * kind 0: deleted after since.
     */
    private List<String> changedItems(String folder, Timestamp since, Timestamp to, int kind) throws OXAccessException {
        long from = since == null ? 0 : since.getTime();
        long until = to == null ? Long.MAX_VALUE : to.getTime();
        JSONArray rows = updates(folder, from);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null) {
                if (kind == 0) {
                    ids.add(rows.get(i).toString());
                }
            } else if (kind != 0 && row.getLong(kind) <= until && (row.getLong(1) > from) == (kind == 1)) {
                // A row is [id, creation_date, last_modified]: new items are bound by their
                // creation, updated ones by their last modification.
                ids.add(row.get(0).toString());
            }
        }
        return guids(folder, ids);
    }

    private static void insertItems(PreparedStatement ps, long principalID, String sourceURI, String status,
            Map<String, ItemInfo> items) throws Exception {
        for (ItemInfo item : items.values()) {
            ps.setLong(1, principalID);
            ps.setString(2, sourceURI);
            ps.setString(3, item.getGUID());
            ps.setString(4, status);
            ps.setLong(5, item.getLastModified());
            ps.executeUpdate();
        }
    }

    private static void update(String sql, Object... values) throws DBAccessException {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DBConnectionProvider.getConnection();
            ps = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            throw new DBAccessException("Error updating the cache", e);
        } finally {
            DBTools.close(connection, ps, null);
        }
    }
}
