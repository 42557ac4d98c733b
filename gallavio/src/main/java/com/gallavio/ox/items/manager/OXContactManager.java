/*
 * Translates between the generic Contact model and the JSON field names of an OX server's contact
 * module, and runs add, update, remove, lookup, twin-search and merge operations through an
 * OXContactDAO. Writes go through createJSONObject and reads through createContact. Items are
 * referenced by GUIDs that Utility splits so that index 1 is the folder id and index 2 the server
 * object id. Each successful add, update or remove records an ItemInfo in the matching map of the
 * shared oxaccount and removes the GUID from the other two maps. Queries loop over oxaccount's
 * contact folder ids, and nothing works until the constructor has initialised the DAO.
 */
package com.gallavio.ox.items.manager;

import com.gallavio.common.pim.common.TypifiedProperty;
import com.gallavio.common.pim.contact.Contact;
import com.gallavio.common.pim.contact.Email;
import com.gallavio.common.pim.contact.Note;
import com.gallavio.common.pim.contact.Phone;
import com.gallavio.common.pim.contact.Title;
import com.gallavio.common.pim.contact.WebPage;
import com.gallavio.framework.tools.merge.MergeResult;
import com.gallavio.ox.exception.EntityException;
import com.gallavio.ox.exception.OXAccessException;
import com.gallavio.ox.exception.OXConfigException;
import com.gallavio.ox.items.dao.OXContactDAO;
import com.gallavio.ox.items.model.ItemInfo;
import com.gallavio.ox.items.model.OXContact;
import com.gallavio.ox.util.Utility;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the business logic in order to interact with an
 * OX server for supporting contact operations.
 */
public class OXContactManager extends OXEntityManager {

    /**
     * Builds and initialises the DAO in one step, so a constructed manager always holds a
     * configured dao; a configuration failure is rethrown with its cause and no manager is
     * returned.
     */
    public OXContactManager() throws OXConfigException {
        // Later methods cast dao to OXContactDAO for the contact-specific calls, which holds only
        // because this constructor assigns that type.
        dao = new OXContactDAO();
        try {
            dao.init();
        } catch (OXConfigException oxe) {
            throw new OXConfigException("Error configuring DAO layer ", oxe);
        }
    }

    /**
     * Updates a Contact on the OX server.
     *
     * @param guid The GUID of the contact to be updated
     * @param c The new contact
     * @param ts TimeStamp of the update
     * @return the GUID of the updated item
     * @throws EntityException
     */
    public String updateItem(String guid, Contact c, Timestamp ts) throws EntityException {
        // The contact is converted first, so a conversion failure leaves both the server and the
        // account maps untouched.
        try {
            JSONObject jo = createJSONObject(c);
            // Only index 1 (folder id) and index 2 (object id) of the split GUID are sent; index 0
            // is not used here.
            String[] ids = Utility.getIdsFromGUID(guid);
            long t = ts.getTime();

            // Element 1 of the DAO reply is read as the new last-modified time; a non-numeric
            // value throws NumberFormatException after the server update has already happened, and
            // the generic catch turns it into an EntityException.
            String[] upds = ((OXContactDAO) dao).updateItem(ids[1], ids[2], jo, t);
            ItemInfo ii = new ItemInfo();
            ii.setGUID(guid);
            ii.setLastModified(Long.parseLong(upds[1]));

            // Recording under updated and dropping from added and deleted keeps a single entry for
            // this GUID across the three maps, reflecting the latest change.
            oxaccount.getUpdatedItems().put(guid, ii);
            oxaccount.getAddedItems().remove(guid);
            oxaccount.getDeletedItems().remove(guid);
        } catch (OXAccessException dbae) {
            throw new EntityException("Error updating item", dbae);
        } catch (ParseException e) {
            throw new EntityException("Error handling UID for the item to be updated", e);
        } catch (JSONException je) {
            throw new EntityException("Error creting the JSON object", je);
        } catch (Exception e) {
            // The generic catch comes last so the specific handlers above keep their own messages;
            // any other exception, runtime ones included, is still wrapped.
            throw new EntityException("Error updating item", e);
        }

        return guid;
    }

    /**
     * Adds the provided contact to a folder on the OX server.
     *
     * It blindly adds the Contact in the first folder.
     *
     * @param c The contact to add
     * @param ts Timestamp of the add
     * @return the GUID of the added item
     * @throws EntityException
     */
    public String addItem(Contact c, Timestamp ts) throws EntityException {

        String GUID;
        try {
            // New contacts always go into the first contact folder; an empty folder list throws
            // IndexOutOfBoundsException, which the generic catch reports.
            List<String> folder_ids = oxaccount.getFContactIDS();
            String folder_id = folder_ids.get(0);
            JSONObject jo = createJSONObject(c);
            // folder_id is not part of the contact mapping, so it is attached here before sending.
            jo.putOpt("folder_id", folder_id);
            String s_id = ((OXContactDAO) dao).addItem(jo);

            // The new GUID joins the module-derived prefix, the chosen folder and the server's new
            // object id, the layout that getIdsFromGUID splits in the other methods.
            GUID = Utility.getGUIDFromIds(Utility.getFolderId(oxaccount.getModule()),
                    folder_id, s_id);

            ItemInfo ii = new ItemInfo();
            ii.setGUID(GUID);
            // Unlike updateItem, the recorded last-modified time is the caller's timestamp, not a
            // value returned by the server.
            ii.setLastModified(ts.getTime());

            oxaccount.getAddedItems().put(GUID, ii);
            oxaccount.getUpdatedItems().remove(GUID);
            oxaccount.getDeletedItems().remove(GUID);

        } catch (OXAccessException e) {
            throw new EntityException("Error adding item", e);
        } catch (JSONException e) {
            throw new EntityException("Error handling Folder settings", e);
        } catch (ParseException e) {
            throw new EntityException("Error handling GUID for the item to be added", e);
        } catch (Exception e) {
            throw new EntityException("Error adding item", e);
        }

        return GUID;
    }

    /**
     * Removes a Contact from the OX server.
     *
     * @param guid
     * @throws EntityException
     */
    public void removeItem(String guid) throws EntityException {
        try {
            // Only the folder and object ids are needed to build the delete request.
            String[] ids = Utility.getIdsFromGUID(guid);
            JSONObject jo = createJSONObjectForDelete(ids[1], ids[2]);
            // Deletion uses the current clock rather than a caller-supplied time, and the same
            // instant is both sent to the DAO and stored, so the recorded time matches the
            // request.
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            ((OXContactDAO) dao).removeItem(jo, ts.getTime());

            ItemInfo ii = new ItemInfo();
            ii.setGUID(guid);
            ii.setLastModified(ts.getTime());

            // The GUID is marked deleted and dropped from added and updated, so a contact added
            // and then removed ends up recorded only as a deletion.
            oxaccount.getDeletedItems().put(guid, ii);
            oxaccount.getUpdatedItems().remove(guid);
            oxaccount.getAddedItems().remove(guid);

        } catch (OXAccessException e) {
            throw new EntityException("Error while deleting item", e);
        } catch (JSONException e) {
            throw new EntityException("Error preparing the item to be deleted", e);
        } catch (ParseException e) {
            throw new EntityException("Error preparing the item to be deleted", e);
        } catch (Exception e) {
            throw new EntityException("Error removing item", e);
        }
    }

    /**
     * Removes all contacts of an user.
     *
     * @param module
     * @throws EntityException
     */
    @Override
    public void removeAllItems(String module) throws EntityException {
        // One delete-all request is sent per contact folder, in list order; if one fails the loop
        // stops and the folders already processed stay cleared. An empty folder list sends
        // nothing. Only JSON and access errors are wrapped here, so runtime exceptions reach the
        // caller as they are.
        try {
            List<String> folderIDs = oxaccount.getFContactIDS();

            JSONArray ja = null;
            for (int i = 0; i < folderIDs.size(); i++) {
                ja = createJSONObjectForDeleteAll(folderIDs.get(i));
                dao.removeAllItems(ja);
            }
        } catch (JSONException je) {
            throw new EntityException("Error while removing all items. Error creting JSON Object", je);
        } catch (OXAccessException e) {
            throw new EntityException("Error while removing all items", e);
        }
    }

    /**
     * Get the twins of a contact from all contact folders
     *
     * @param c Contact
     * @return
     * @throws EntityException
     */
    public List<String> getTwins(Contact c) throws EntityException {

        // Each folder is searched with a query built from the contact's first and last name, and
        // the matches are concatenated in folder order; duplicates are kept, and no folders gives
        // an empty list.
        try {
            List<String> folder_ids = oxaccount.getFContactIDS();
            String folder_id = null;
            List<String> items = new ArrayList<String>();

            for (int i = 0; i < folder_ids.size(); i++) {
                folder_id = folder_ids.get(i);
                JSONObject jo = createJSONObjectForTwinSearch(folder_id, c);
                // The folder id is passed both to the query builder and to the DAO call for each
                // iteration.
                items.addAll(((OXContactDAO) dao).getTwinItems(folder_id, jo));
            }

            return items;
        } catch (OXAccessException e) {
            throw new EntityException("Error getting twins of an item", e);
        } catch (JSONException e) {
            throw new EntityException("Error preparing the twin search", e);
        }
    }

    /**
     * Get id of all contacts from all folders
     *
     * @return
     * @throws EntityException
     */
    public List<String> getAllItems() throws EntityException {
        try {
            List<String> folderIDs = oxaccount.getFContactIDS();

            // Delegates to the inherited folder-list overload; its EntityException is wrapped
            // again with a message naming this call.
            return getAllItems(folderIDs);
        } catch (EntityException e) {
            throw new EntityException("Error while getting all items.", e);
        }

    }

    /**
     * Merges a client item with its server duplicate.
     *
     * @param GUID The GUID of the item to be merged.
     * @param clientContact The client item to be merged.
     * @param ts Timestamp of the update of the server item.
     *
     * @return true if the client item has to be updated
     *
     * @throws EntityException
     */
    public boolean mergeItems(String GUID, Contact clientContact, Timestamp ts) throws EntityException {
        // Trace messages are built only when tracing is enabled, so the string concatenation is
        // skipped otherwise.
        if(log.isTraceEnabled()) {
            log.trace("Contact: Merging server item " + GUID + " with its client counterpart.");
        }
        try {
            String[] ids = Utility.getIdsFromGUID(GUID);
            // The current server copy is fetched and converted with createContact, so the merge
            // works on the same field mapping used for reads.
            JSONObject jo = dao.getItem(ids[1], ids[2]);
            Contact serverContact = createContact(jo);

            if(log.isTraceEnabled()) {
                log.trace("Starting merge procedure");
            }
            // The client contact is the receiver and the server contact the argument; the A flag
            // of the result refers to the client and the B flag to the server copy, as the two
            // checks below use them.
            MergeResult mergeResult = clientContact.merge(serverContact);
            if(log.isTraceEnabled()) {
                log.trace("Merge procedure end. MergeResult: " + mergeResult);
            }

            // When the server side needs changing, serverContact is written back through
            // updateItem with the caller's timestamp, which also records the GUID as updated in
            // oxaccount; an EntityException from that call is caught below and wrapped again.
            if (mergeResult.isSetBRequired()) {
                updateItem(GUID, serverContact, ts);
            }

            // The return value tells the caller whether the client copy must be updated; the two
            // flags are independent, so both sides can need an update at once.
            return mergeResult.isSetARequired();
        } catch (OXAccessException e) {
            throw new EntityException("Error merging items. "+ e);
        } catch (ParseException e) {
            throw new EntityException("Error while parsing item and folder IDs"+ e);
        } catch (Exception e) {
            throw new EntityException("Error merging item", e);
        }
    }

    /**
     * Get items that were added on the OX server side within a period
     * from all user's folders
     *
     * @param since Beginning of the period to check
     * @param to End of the period to check
     * @return
     * @throws EntityException
     */
    public List<String> getNewItems(Timestamp since, Timestamp to) throws EntityException {
        try {
            List<String> folderIDs = oxaccount.getFContactIDS();
            // Same delegation pattern as getAllItems, over all contact folders with the given
            // period.
            return getNewItems(folderIDs, since, to);
        } catch (EntityException e) {
            throw new EntityException("Error while getting new items.", e);
        }
    }

    /**
     * Returns the GUIDS of all deleted contacts between an interval of time
     *
     *
     * @param since The beginning of the interval
     * @param to The end of the interval
     * @return All deleted items identifiers within the time interval
     * @throws EntityException
     */
    public List<String> getDeletedItems(Timestamp since, Timestamp to) throws EntityException {
        try {
            List<String> folderIDs = oxaccount.getFContactIDS();
            // Delegates to the inherited overload for all contact folders and wraps its error.
            return getDeletedItems(folderIDs, since, to);
        } catch (EntityException e) {
            throw new EntityException("Error while getting deleted items", e);
        }
    }

    /**
     * Returns the GUIDS of all updated contacts between an interval of time
     *
     * @param since The beginning of the interval
     * @param to The end of the interval
     * @return All updated items identifiers within the time interval
     * @throws EntityException
     */
    public List<String> getUpdatedItems(Timestamp since, Timestamp to) throws EntityException {
        try {
            List<String> folderIDs = oxaccount.getFContactIDS();
            // Delegates to the inherited overload for all contact folders and wraps its error.
            return getUpdatedItems(folderIDs, since, to);
        } catch (EntityException e) {
            throw new EntityException("Error while getting updated items.", e);
        }
    }

    /**
     * Returns the Contact based on the GUID.
     *
     * @param guid The GUID of the contact
     * @return full Contact
     * @throws EntityException
     */
    public Contact getItem(String guid) throws EntityException {
        try {
            // There is no generic catch here, so runtime exceptions from the lookup or the
            // conversion reach the caller unwrapped.
            String[] ids = Utility.getIdsFromGUID(guid);
            JSONObject jo = dao.getItem(ids[1], ids[2]);
            return createContact(jo);
        } catch (OXAccessException e) {
            throw new EntityException("Error while getting the item from ID", e);
        } catch (ParseException e) {
            throw new EntityException("Error while parsing item and folder IDs", e);
        }
    }

    //---------------------------------------------------------------- Private
    /**
     * Creates Contact object from JSONObject.
     *
     * @param jo
     * @return the Contact object
     */
    private Contact createContact(JSONObject jo) {
        // optString returns an empty string for a missing key, so absent text fields become empty
        // values rather than null; display_name alone is read with opt, which yields null when the
        // key is missing and passes any non-string value through unchanged.
        Contact c = new Contact();
        c.getName().getDisplayName().setPropertyValue(jo.opt("display_name"));
        c.getName().getFirstName().setPropertyValue(jo.optString("first_name"));
        c.getName().getLastName().setPropertyValue(jo.optString("last_name"));
        c.getName().getMiddleName().setPropertyValue(jo.optString("second_name"));
        c.getName().getSuffix().setPropertyValue(jo.optString("suffix"));
        c.getName().getSalutation().setPropertyValue(jo.optString("title"));
        c.getName().getNickname().setPropertyValue(jo.optString("nickname"));

        c.getPersonalDetail().getAddress().getStreet().setPropertyValue(jo.optString("street_home"));
        c.getPersonalDetail().getAddress().getPostalCode().setPropertyValue(jo.optString("postal_code_home"));
        c.getPersonalDetail().getAddress().getCity().setPropertyValue(jo.optString("city_home"));
        c.getPersonalDetail().getAddress().getState().setPropertyValue(jo.optString("state_home"));
        c.getPersonalDetail().getAddress().getCountry().setPropertyValue(jo.optString("country_home"));

        c.getPersonalDetail().getOtherAddress().getStreet().setPropertyValue(jo.optString("street_other"));
        c.getPersonalDetail().getOtherAddress().getPostalCode().setPropertyValue(jo.optString("postal_code_other"));
        c.getPersonalDetail().getOtherAddress().getCity().setPropertyValue(jo.optString("city_other"));
        c.getPersonalDetail().getOtherAddress().getState().setPropertyValue(jo.optString("state_other"));
        c.getPersonalDetail().getOtherAddress().getCountry().setPropertyValue(jo.optString("country_other"));

        c.getPersonalDetail().setSpouse(jo.optString("spouse_name"));
        c.getPersonalDetail().setChildren(jo.optString("number_of_children"));

        // optLong returns 0 for a missing or unparsable value, and 0 is treated as no date, so the
        // birthday becomes an empty string; a stored date of exactly epoch millisecond 0 is
        // treated the same way.
        long d = jo.optLong("birthday");
        if (d != 0) {
            c.getPersonalDetail().setBirthday(convertOXDate(d));
        } else {
            c.getPersonalDetail().setBirthday("");
        }

        // The anniversary follows the same rule that 0 means no date.
        d = jo.optLong("anniversary");
        if (d != 0) {
            c.getPersonalDetail().setAnniversary(convertOXDate(d));
        } else {
            c.getPersonalDetail().setAnniversary("");
        }

        c.getBusinessDetail().getCompany().setPropertyValue(jo.optString("company"));
        c.getBusinessDetail().getRole().setPropertyValue(jo.optString("profession"));
        c.getBusinessDetail().getDepartment().setPropertyValue(jo.optString("department"));
        c.getBusinessDetail().setManager(jo.optString("manager_name"));
        c.getBusinessDetail().setAssistant(jo.optString("assistant_name"));
        c.getBusinessDetail().setOfficeLocation(jo.optString("room_number"));
        c.getBusinessDetail().getAddress().getStreet().setPropertyValue(jo.optString("street_business"));
        c.getBusinessDetail().getAddress().getPostalCode().setPropertyValue(jo.optString("postal_code_business"));
        c.getBusinessDetail().getAddress().getCity().setPropertyValue(jo.optString("city_business"));
        c.getBusinessDetail().getAddress().getState().setPropertyValue(jo.optString("state_business"));
        c.getBusinessDetail().getAddress().getCountry().setPropertyValue(jo.optString("country_business"));

        c.setSubject(jo.optString("info"));

        String s = jo.optString("note");

        // The notes list is replaced by a one-element list holding the server note typed Body,
        // even when that note is empty; createJSONObject reads back only this first note.
        c.setNotes(new ArrayList<Note>(1));

        Note note = new Note();
        note.setPropertyValue(s);
        note.setNoteType("Body");

        c.getNotes().add(note);
        s = jo.optString("position");

        // Likewise, position becomes the single JobTitle entry of a fresh titles list.
        c.getBusinessDetail().setTitles(new ArrayList<Title>(1));
        Title title = new Title();
        title.setPropertyType("JobTitle");
        title.setPropertyValue(s);
        c.getBusinessDetail().addTitle(title);

        // Web page, email and phone entries are appended for every mapped field whether or not the
        // server has a value, so each contact read here carries the same set of typed entries,
        // empty ones included.
        s = jo.optString("url");
        WebPage wp = new WebPage(s);
        wp.setWebPageType("WebPage");
        c.getPersonalDetail().getWebPages().add(wp);

        // The email numbering is crossed: server email3 becomes Email1Address and email1 becomes
        // Email3Address in the business list, and createJSONObject applies the inverse, so a round
        // trip keeps each address in its server field. The instant-messenger field is stored as an
        // Email entry typed IMAddress.
        s = jo.optString("email3");
        Email e = new Email(s);
        e.setEmailType("Email1Address");
        c.getPersonalDetail().getEmails().add(e);
        s = jo.optString("email2");
        e = new Email(s);
        e.setEmailType("Email2Address");
        c.getPersonalDetail().getEmails().add(e);
        s = jo.optString("email1");
        e = new Email(s);
        e.setEmailType("Email3Address");
        c.getBusinessDetail().getEmails().add(e);
        s = jo.optString("instant_messenger1");
        e = new Email(s);
        e.setEmailType("IMAddress");
        c.getPersonalDetail().getEmails().add(e);

        // Each server phone field maps to one phone type, and the type decides whether it goes
        // into the business or the personal list; createJSONObject pools both lists, so the split
        // does not affect writing back.
        s = jo.optString("telephone_business1");
        Phone p = new Phone(s);
        p.setPhoneType("BusinessTelephoneNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("telephone_business2");
        p = new Phone(s);
        p.setPhoneType("Business2TelephoneNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("telephone_home1");
        p = new Phone(s);
        p.setPhoneType("HomeTelephoneNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("telephone_home2");
        p = new Phone(s);
        p.setPhoneType("Home2TelephoneNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("telephone_assistant");
        p = new Phone(s);
        p.setPhoneType("AssistantTelephoneNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("fax_business");
        p = new Phone(s);
        p.setPhoneType("BusinessFaxNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("telephone_callback");
        p = new Phone(s);
        p.setPhoneType("CallbackTelephoneNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("telephone_car");
        p = new Phone(s);
        p.setPhoneType("CarTelephoneNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("telephone_company");
        p = new Phone(s);
        p.setPhoneType("CompanyMainTelephoneNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("fax_home");
        p = new Phone(s);
        p.setPhoneType("HomeFaxNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("cellular_telephone1");
        p = new Phone(s);
        p.setPhoneType("MobileBusinessTelephoneNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("cellular_telephone2");
        p = new Phone(s);
        p.setPhoneType("MobileTelephoneNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("fax_other");
        p = new Phone(s);
        p.setPhoneType("OtherFaxNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("telephone_other");
        p = new Phone(s);
        p.setPhoneType("OtherTelephoneNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("telephone_pager");
        p = new Phone(s);
        p.setPhoneType("PagerNumber");
        c.getBusinessDetail().getPhones().add(p);

        s = jo.optString("telephone_primary");
        p = new Phone(s);
        p.setPhoneType("PrimaryTelephoneNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("telephone_radio");
        p = new Phone(s);
        p.setPhoneType("RadioTelephoneNumber");
        c.getPersonalDetail().getPhones().add(p);

        s = jo.optString("telephone_telex");
        p = new Phone(s);
        p.setPhoneType("TelexNumber");
        c.getBusinessDetail().getPhones().add(p);

        if(log.isTraceEnabled()) {
            log.trace("Created a new Contact.");
        }
        return c;
    }

    /**
     * Create JSONObject based on Contact
     * @param c
     * @return the JSONObject
     * @throws JSONException
     */
    private JSONObject createJSONObject(Contact c) throws JSONException {
        // Fields are written with putOpt, which skips null values, so a property with no value
        // leaves its key out instead of sending null.
        JSONObject jo = new JSONObject();
        jo.putOpt("first_name", c.getName().getFirstName().getPropertyValueAsString());
        // Null and empty both fall to the placeholder branch, so every contact converted here
        // carries a non-empty last_name.
        String s = c.getName().getLastName().getPropertyValueAsString();
        // if last_name is empty, put a placeholder in it
        if (s != null && s.length() > 0) {
            jo.putOpt("last_name", c.getName().getLastName().getPropertyValueAsString());
        } else {
            jo.putOpt("last_name", "-");
        }

        jo.putOpt("second_name", c.getName().getMiddleName().getPropertyValueAsString());
        jo.putOpt("suffix", c.getName().getSuffix().getPropertyValueAsString());
        jo.putOpt("title", c.getName().getSalutation().getPropertyValueAsString());
        jo.putOpt("street_home", c.getPersonalDetail().getAddress().getStreet().getPropertyValueAsString());
        jo.putOpt("postal_code_home", c.getPersonalDetail().getAddress().getPostalCode().getPropertyValueAsString());
        jo.putOpt("city_home", c.getPersonalDetail().getAddress().getCity().getPropertyValueAsString());
        jo.putOpt("state_home", c.getPersonalDetail().getAddress().getState().getPropertyValueAsString());
        jo.putOpt("country_home", c.getPersonalDetail().getAddress().getCountry().getPropertyValueAsString());
        // A birthday that getOXDate cannot parse is dropped silently and its key omitted, and
        // conversion carries on with the remaining fields.
        try {
            jo.putOpt("birthday", getOXDate(c.getPersonalDetail().getBirthday()));
        } catch (ParseException pe) {
        }
        jo.putOpt("number_of_children", c.getPersonalDetail().getChildren());
        jo.putOpt("profession", c.getBusinessDetail().getRole().getPropertyValueAsString());
        jo.putOpt("nickname", c.getName().getNickname().getPropertyValueAsString());
        jo.putOpt("display_name", c.getName().getDisplayName().getPropertyValueAsString());
        jo.putOpt("spouse_name", c.getPersonalDetail().getSpouse());
        try {
            jo.putOpt("anniversary", getOXDate(c.getPersonalDetail().getAnniversary()));
        } catch (ParseException pe) {
        }
        // Only the first note, and below only the first title, is sent; when the list is null or
        // empty the key is omitted.
        if (c.getNotes() != null && !c.getNotes().isEmpty()) {
            jo.putOpt("note", c.getNotes().get(0).getPropertyValueAsString());
        }
        jo.putOpt("department", c.getBusinessDetail().getDepartment().getPropertyValueAsString());
        if (c.getBusinessDetail().getTitles() != null && !c.getBusinessDetail().getTitles().isEmpty()) {
            jo.putOpt("position", c.getBusinessDetail().getTitles().get(0).getPropertyValueAsString());
        }
        jo.putOpt("room_number", c.getBusinessDetail().getOfficeLocation());
        jo.putOpt("street_business", c.getBusinessDetail().getAddress().getStreet().getPropertyValueAsString());
        jo.putOpt("postal_code_business", c.getBusinessDetail().getAddress().getPostalCode().getPropertyValueAsString());
        jo.putOpt("city_business", c.getBusinessDetail().getAddress().getCity().getPropertyValueAsString());
        jo.putOpt("state_business", c.getBusinessDetail().getAddress().getState().getPropertyValueAsString());
        jo.putOpt("country_business", c.getBusinessDetail().getAddress().getCountry().getPropertyValueAsString());
        jo.putOpt("info", c.getSubject());
        jo.putOpt("manager_name", c.getBusinessDetail().getManager());
        jo.putOpt("assistant_name", c.getBusinessDetail().getAssistant());
        jo.putOpt("street_other", c.getPersonalDetail().getOtherAddress().getStreet().getPropertyValueAsString());
        jo.putOpt("postal_code_other", c.getPersonalDetail().getOtherAddress().getPostalCode().getPropertyValueAsString());
        jo.putOpt("city_other", c.getPersonalDetail().getOtherAddress().getCity().getPropertyValueAsString());
        jo.putOpt("state_other", c.getPersonalDetail().getOtherAddress().getState().getPropertyValueAsString());
        jo.putOpt("country_other", c.getPersonalDetail().getOtherAddress().getCountry().getPropertyValueAsString());
        jo.putOpt("company", c.getBusinessDetail().getCompany().getPropertyValueAsString());

        // Web pages, phones and emails from both personal and business details are pooled and then
        // dispatched by type, so the list an entry sits in does not matter. The pool order is
        // personal then business for each kind, and putOpt overwrites, so when two entries share a
        // type the later one wins: a personal and a business HomeTelephoneNumber would send the
        // business number.
        List<TypifiedProperty> typifiedProperties = new ArrayList<TypifiedProperty>();

        typifiedProperties.addAll(c.getPersonalDetail().getWebPages());
        typifiedProperties.addAll(c.getBusinessDetail().getWebPages());
        typifiedProperties.addAll(c.getPersonalDetail().getPhones());
        typifiedProperties.addAll(c.getBusinessDetail().getPhones());
        typifiedProperties.addAll(c.getPersonalDetail().getEmails());
        typifiedProperties.addAll(c.getBusinessDetail().getEmails());

        // Entries whose type is not listed below are skipped.
        for (TypifiedProperty p : typifiedProperties) {
            s = p.getPropertyValueAsString();
            String type = p.getPropertyType();

            // Email types are written only when isValidEmail accepts the value, so an empty or
            // malformed address leaves the key unset; the Email1/Email3 swap mirrors
            // createContact.
            if ("Email1Address".equals(type)) {
                if (isValidEmail(s)) {
                    jo.putOpt("email3", s);
                }
            } else if ("Email2Address".equals(type)) {
                if (isValidEmail(s)) {
                    jo.putOpt("email2", s);
                }
            } else if ("Email3Address".equals(type)) {
                if (isValidEmail(s)) {
                    jo.putOpt("email1", s);
                }
            } else if ("WebPage".equals(type)) {
                jo.putOpt("url", s);
            } else if ("IMAddress".equals(type)) {
                jo.putOpt("instant_messenger1", s);
            } else if ("BusinessTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_business1", s);
            } else if ("Business2TelephoneNumber".equals(type)) {
                jo.putOpt("telephone_business2", s);
            } else if ("HomeTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_home1", s);
            } else if ("Home2TelephoneNumber".equals(type)) {
                jo.putOpt("telephone_home2", s);
            } else if ("AssistantTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_assistant", s);
            } else if ("BusinessFaxNumber".equals(type)) {
                jo.putOpt("fax_business", s);
            } else if ("CallbackTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_callback", s);
            } else if ("CarTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_car", s);
            } else if ("CompanyMainTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_company", s);
            } else if ("HomeFaxNumber".equals(type)) {
                jo.putOpt("fax_home", s);
            } else if ("MobileBusinessTelephoneNumber".equals(type)) {
                jo.putOpt("cellular_telephone1", s);
            } else if ("MobileTelephoneNumber".equals(type)) {
                jo.putOpt("cellular_telephone2", s);
            } else if ("OtherFaxNumber".equals(type)) {
                jo.putOpt("fax_other", s);
            } else if ("OtherTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_other", s);
            } else if ("PagerNumber".equals(type)) {
                jo.putOpt("telephone_pager", s);
            } else if ("PrimaryTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_primary", s);
            } else if ("RadioTelephoneNumber".equals(type)) {
                jo.putOpt("telephone_radio", s);
            } else if ("TelexNumber".equals(type)) {
                jo.putOpt("telephone_telex", s);
            }
        }

        // carve is given the finished object, after every field above has been set.
        carve(jo, new OXContact());

        return jo;
    }

    /**
     * Creates a JSON Object for twin search based on the first and last name
     * of a Contact.
     *
     * @param folder
     * @param c
     * @return JSONObject
     * @throws JSONException
     */
    private JSONObject createJSONObjectForTwinSearch(String folder, Contact c)
            throws JSONException {
        // The twin query holds only first and last name; here an empty last name is sent as it is,
        // without the placeholder, and a null name part leaves that key out.
        JSONObject jo = new JSONObject();

        try {
            jo.putOpt("first_name", c.getName().getFirstName().getPropertyValueAsString());
            jo.putOpt("last_name", c.getName().getLastName().getPropertyValueAsString());
        } catch (JSONException jse) {
            // Any failure while reading the names is rethrown as a plain JSONException without its
            // cause, which getTwins then reports as a twin-search preparation error.
            throw new JSONException("Error while creating the JSONObject");
        } catch (Exception e) {
            throw new JSONException("Error while creating the JSONObject");
        }

        // The same carve step as in createJSONObject is applied to the query.
        carve(jo, new OXContact());

        return jo;
    }

    /**
     * Tell if the specified string is a valid email address.
     *
     * @param email the email address in string format
     *
     * @return
     */
    private boolean isValidEmail(String email) {
        // matches() must cover the whole string: at least one character, an "@", then at least one
        // more. "a@b" passes; "@b", "a@", "" and null fail.
        return email != null && email.matches(".+@.+");
    }
}
