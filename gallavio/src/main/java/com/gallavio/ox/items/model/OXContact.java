/*
 * Registers, when the class loads, the size limit of each OX contact field in the DIM map shared
 * by all OXEntity types, which maxSizeOf then answers; a key in none of the arrays stays
 * unlimited.
 */
package com.gallavio.ox.items.model;

public class OXContact extends OXEntity {

	private static final int NAME_DIM = 128;
	private static final int ADDRESS_DIM = 64;
	private static final int PHONE_DIM = 64;
	private static final int EMAIL_DIM = 256;
	private static final int TEXT_DIM = 5000;

	private static final String[] NAME_FIELDS = {"first_name", "last_name", "second_name", "suffix",
		"title", "nickname", "display_name", "spouse_name", "department", "position", "room_number",
		"manager_name", "assistant_name", "company", "profession", "number_of_children"};
	private static final String[] ADDRESS_FIELDS = {"street_home", "postal_code_home", "city_home",
		"state_home", "country_home", "street_business", "postal_code_business", "city_business",
		"state_business", "country_business", "street_other", "postal_code_other", "city_other",
		"state_other", "country_other"};
	private static final String[] PHONE_FIELDS = {"telephone_business1", "telephone_business2",
		"telephone_home1", "telephone_home2", "telephone_assistant", "fax_business",
		"telephone_callback", "telephone_car", "telephone_company", "fax_home",
		"cellular_telephone1", "cellular_telephone2", "fax_other", "telephone_other",
		"telephone_pager", "telephone_primary", "telephone_radio", "telephone_telex"};
	private static final String[] EMAIL_FIELDS = {"email1", "email2", "email3", "url",
		"instant_messenger1"};
	private static final String[] TEXT_FIELDS = {"note", "info"};

	static {
		for (String key : NAME_FIELDS) DIM.put(key, NAME_DIM);
		for (String key : ADDRESS_FIELDS) DIM.put(key, ADDRESS_DIM);
		for (String key : PHONE_FIELDS) DIM.put(key, PHONE_DIM);
		for (String key : EMAIL_FIELDS) DIM.put(key, EMAIL_DIM);
		for (String key : TEXT_FIELDS) DIM.put(key, TEXT_DIM);
	}
}
