// Stand-in for the maker's tools library (com.gallavio.framework.tools).
package com.gallavio.framework.tools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBTools {

    /**
     * Closes what is not null, quietly.
     */
    public static void close(Connection connection, Statement statement, ResultSet rs) {
        try {
            if (rs != null) rs.close();
        } catch (Exception e) {
        }
        try {
            if (statement != null) statement.close();
        } catch (Exception e) {
        }
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
    }
}
