package com.gallavio;

import com.gallavio.framework.tools.encryption.EncryptionTool;
import com.gallavio.pushlistener.service.DBConnectionProvider;
import com.gallavio.pushlistener.service.config.PushListenerConfiguration;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.h2.tools.RunScript;
import org.h2.tools.Server;

import standin.OXServer;

/**
 * What the tests run against, started once per test JVM (in its own network namespace): the H2
 * database of the shipped settings with the shipped schema, and the OX stand-in (HTTP only) with
 * its shipped settings. Users of the stand-in: alice (OX id 1) and bob (OX id 2), password secret;
 * a user's folders are tasks oxId*100+1, calendar +2, contacts +3.
 */
public class TestEnv {

    /** The pushes the sync server stand-in has been handed, one line each. */
    public static final List<String> pushes = new CopyOnWriteArrayList<String>();

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            Server.createTcpServer("-tcpPort", "9092", "-ifNotExists").start();
            try (Connection c = DBConnectionProvider.getConnection()) {
                RunScript.execute(c, new FileReader(PushListenerConfiguration.getConfigPath() + "/schema.sql"));
            }
            Properties settings = new Properties();
            try (InputStream in = new FileInputStream("../stubs/ox-standin.properties")) {
                settings.load(in);
            }
            settings.remove("ox.multicastGroup");
            new OXServer(settings).start();
            Logger.getLogger("gallavio.syncserver").addAppender(new AppenderSkeleton() {
                protected void append(LoggingEvent event) {
                    pushes.add(event.getRenderedMessage());
                }

                public void close() {
                }

                public boolean requiresLayout() {
                    return false;
                }
            });
            started = true;
        }
        pushes.clear();
        sql("delete from fnbl_ox_account");
        sql("delete from fnbl_ox_item");
        sql("delete from fnbl_principal");
        sql("delete from fnbl_last_sync");
    }

    public static void sql(String sql, Object... values) throws Exception {
        try (Connection c = DBConnectionProvider.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * An account of the stand-in's user with OX id oxId (password secret), pushing contacts and
     * calendars as told, active every period ms.
     */
    public static void account(long id, String user, long oxId, String pushContacts, String pushCalendars, long period)
            throws Exception {
        sql("insert into fnbl_ox_account (id, username, ox_login, ox_password, ox_identifier, push_contacts, push_calendars,"
                + " f_calendar_ids, f_contact_ids, f_task_ids, timezoneID, period, active) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                id, user, user, EncryptionTool.encrypt("secret"), String.valueOf(oxId), pushContacts, pushCalendars,
                String.valueOf(oxId * 100 + 2), String.valueOf(oxId * 100 + 3), String.valueOf(oxId * 100 + 1),
                "Europe/Berlin", period, "Y");
    }

    /** A device of the user that synchronized the source at the time. */
    public static void device(long principal, String user, String device, String source, long lastSync) throws Exception {
        sql("insert into fnbl_principal (id, username, device) values (?,?,?)", principal, user, device);
        sql("insert into fnbl_last_sync (principal, sync_source, start_sync, end_sync) values (?,?,?,?)",
                principal, source, lastSync, lastSync);
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
