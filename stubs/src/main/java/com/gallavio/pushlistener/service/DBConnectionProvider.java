// Stand-in for the push listener framework (com.gallavio.pushlistener), the maker's library.
package com.gallavio.pushlistener.service;

import com.gallavio.pushlistener.service.config.PushListenerConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to the database that the framework's settings name.
 */
public class DBConnectionProvider {

    public static Connection getConnection() throws SQLException {
        PushListenerConfiguration conf;
        try {
            conf = PushListenerConfiguration.getConfiguration();
        } catch (Exception e) {
            throw new SQLException("No database settings", e);
        }
        return DriverManager.getConnection(conf.getJdbcUrl(), conf.getJdbcUser(), conf.getJdbcPassword());
    }
}
