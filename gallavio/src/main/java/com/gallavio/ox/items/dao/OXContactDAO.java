package com.gallavio.ox.items.dao;

import com.gallavio.ox.exception.OXAccessException;

import java.util.List;

import org.json.JSONObject;

/**
 * Works on the contacts of the account on the OX server.
 */
public class OXContactDAO extends OXEntityDAO {

    private static final String MODULE = "contacts";

    @Override
    protected String getModule() {
        return MODULE;
    }

    /**
     * Adds the contact to the folder its folder_id names, and answers its new id.
     */
    public String addItem(JSONObject jo) throws OXAccessException {
        return call(MODULE, "action=new", jo).getJSONObject("data").get("id").toString();
    }

    /**
     * Answers the id and the new last-modified time of the contact.
     */
    public String[] updateItem(String folder, String id, JSONObject jo, long timestamp) throws OXAccessException {
        JSONObject reply = call(MODULE, "action=update&id=" + encode(id) + "&folder=" + encode(folder)
                + "&timestamp=" + timestamp, jo);
        return new String[] {id, String.valueOf(reply.getLong("timestamp"))};
    }

    /**
     * Deletes the contact that the object's id and folder name.
     */
    public void removeItem(JSONObject jo, long timestamp) throws OXAccessException {
        call(MODULE, "action=delete&timestamp=" + timestamp, jo);
    }

    /**
     * The GUIDs of the contacts of the folder with the first and last name of the object.
     */
    public List<String> getTwinItems(String folder, JSONObject jo) throws OXAccessException {
        jo.put("folder", folder);
        return guids(folder, column(call(MODULE, "action=search&columns=1", jo), 0));
    }
}
