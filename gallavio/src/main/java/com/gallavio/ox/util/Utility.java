package com.gallavio.ox.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder id lists and GUIDs. A GUID joins the module's folder id, the OX folder id and the object
 * id: "3-101-1000" is object 1000 in contact folder 101.
 */
public class Utility {

    private static final String GUID_SEPARATOR = "-";
    private static final String FOLDER_SEPARATOR = ",";
    /**
     * The OX module numbers: tasks 1, calendar 2, contacts 3.
     */
    private static final String[] MODULES = {"tasks", "calendar", "contacts"};

    /**
     * The ids of a folder column, such as "101,102".
     */
    public static List<String> getFolderIds(String foldersField) {
        List<String> ids = new ArrayList<String>();
        for (String id : foldersField.split(FOLDER_SEPARATOR)) {
            if (id.trim().length() > 0) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    public static String getGUIDFromIds(String moduleFolderId, String folderId, String objectId) {
        return moduleFolderId + GUID_SEPARATOR + folderId + GUID_SEPARATOR + objectId;
    }

    /**
     * The module's folder id, the folder id and the object id, in that order.
     */
    public static String[] getIdsFromGUID(String guid) throws ParseException {
        String[] ids = guid == null ? new String[0] : guid.split(GUID_SEPARATOR, -1);
        if (ids.length != 3) {
            throw new ParseException("Malformed GUID: " + guid, 0);
        }
        for (String id : ids) {
            if (!id.matches("\\d+")) {
                throw new ParseException("Malformed GUID: " + guid, 0);
            }
        }
        return ids;
    }

    /**
     * The id that stands for the module in a GUID.
     */
    public static String getFolderId(String moduleName) throws ParseException {
        for (int i = 0; i < MODULES.length; i++) {
            if (MODULES[i].equals(moduleName)) {
                return String.valueOf(i + 1);
            }
        }
        throw new ParseException("Unknown module: " + moduleName, 0);
    }
}
