/*
 * Holds the SQL text for the OX listener DAO as constants built from table names; each statement
 * uses positional ? parameters that callers bind in the order they appear.
 */
package com.gallavio.oxlistener.dbdao;

/**
 * Query container
 */
public class Query {

    private static final String TABLE_PRINCIPAL                  = "fnbl_principal";
    private static final String TABLE_LAST_SYNC                  = "fnbl_last_sync";
    private static final String TABLE_OX_ACCOUNT                 = "fnbl_ox_account";
    private static final String SQL_WHERECLAUSE_USER             = " where username = ? ";


    /**
     * createOXAccount reads these eleven columns by position, so their order must not change.
     */
    public static final String SQL_READ_OX_ACCOUNT               = "select id, username, ox_login, ox_password, ox_identifier,  push_contacts, push_calendars,  f_calendar_ids, f_contact_ids, f_task_ids, timezoneID  from "+ TABLE_OX_ACCOUNT +" where id= ?";
    public static final String SQL_READ_OX_ACCOUNT_ID            = "select id from "+ TABLE_OX_ACCOUNT +" where ox_identifier= ?";
    public static final String SQL_READ_LASTSYNC        = "select start_sync from " + TABLE_LAST_SYNC +" where principal = ? and sync_source = ? ";
    public static final String SQL_READ_PRINCIPALS      = "select id, username, device from "+ TABLE_PRINCIPAL +" where username = ? ";
    /**
     * Sorting by start_sync lets later rows overwrite earlier ones for the same source in
     * readSynchronizedSyncSources.
     */
    public static final String SQL_READ_SYNC_SOURCES    = "select sync_source,end_sync from "+ TABLE_LAST_SYNC +" where principal = ? order by start_sync";

    /**
     * Same column order as SQL_READ_OX_ACCOUNT, since both feed createOXAccount.
     */
    public static final String SELECT_ACCOUNT   ="select id, username, ox_login, ox_password, ox_identifier, push_contacts, push_calendars,  f_calendar_ids, f_contact_ids, f_task_ids, timezoneID   from "+ TABLE_OX_ACCOUNT +" where username = ?";
    public static final String SELECT_ACCOUNT_ITEMS   ="select guid from fnbl_ox_item where principal=? and sync_source=?";
    /**
     * loadNUDItems reads status, guid and last_update by position 1 to 3.
     */
    public static final String SELECT_LAST_SYNC_ITEMS   ="select status, guid, last_update   from fnbl_ox_item where principal=? and sync_source=?";

    public static final String DELETE_ACCOUNT_ITEMS   ="delete from fnbl_ox_item where principal=? and sync_source=?";
    /**
     * Parameters bind as principal, sync_source, guid, status, last_update.
     */
    public static final String INSERT_ACCOUNT_ITEM   ="insert into fnbl_ox_item (principal, sync_source, guid, status, last_update) values (?, ?, ?, ?, ?)";
    public static final String DELETE_ACCOUNT   ="delete from "+ TABLE_OX_ACCOUNT +" where id=?";

}
