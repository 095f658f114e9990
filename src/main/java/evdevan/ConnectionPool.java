/*
 * Keeps one DBCP BasicDataSource for a JDBC URL and rebuilds it only when the URL changes. It also
 * parses the database name, user and password from the URL into public fields. Connections are
 * handed out with auto-commit off.
 */
package evdevan;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.commons.dbcp2.BasicDataSource;

import static evdevan.Utils.logger;

public class ConnectionPool {

    private static BasicDataSource pds;
    private static String connexion_string = "";
    public static String user = "";
    public static String password = "";
    public static String database = "";

    public static void open(String connexion_string) {
        if (connexion_string == null) {
            return;
        }

        if (pds != null) {
            if (connexion_string.equals(ConnectionPool.connexion_string)) {
                return;
            }
        }

        close();
        ConnectionPool.connexion_string = connexion_string;

        try {
            pds = new BasicDataSource();
            pds.setUrl(connexion_string);
            String[] ss = connexion_string.split("[?]");
            String[] s0 = ss[0].split("/");
            ConnectionPool.database = s0[s0.length - 1];
            String[] s1 = ss.length > 1 ? ss[1].split("&") : new String[0];
            for (String key_value : s1) {
                ss = key_value.split("=");
                if (ss.length >= 2) {
                    String key = ss[0].toLowerCase();
                    if (key.equals("user")) {
                        ConnectionPool.user = ss[1];
                    } else if (key.equals("password")) {
                        ConnectionPool.password = ss[1];
                    }
                }
            }

            // Opening one connection tests the URL. On SQLException the pool is dropped, but the
            // URL is kept.
            try (Connection con = pds.getConnection()) {
                con.getMetaData();
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            pds = null;
        }
    }

    /**
     * Returns null when there is no pool or no connection could be opened. Callers must commit
     * their own work.
     */
    public static Connection getConnDb() {
        if (pds == null) {
            return null;
        }

        try {
            Connection con = pds.getConnection();
            con.setClientInfo("ApplicationName", "EvdeVan");
            con.setAutoCommit(false);
            return con;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
            return null;
        }
    }

    public static void close() {
        if (pds == null) {
            return;
        }

        try {
            pds.close();
            pds = null;
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Ignores null, so it can be called on a failed getConnDb result.
     */
    public static void closeConnection(Connection con) {
        if (con == null) {
            return;
        }
        try {
            con.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

}
