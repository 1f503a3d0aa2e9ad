package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens connections for URLs of the form jdbc:selberix://HOST:PORT/NAMESPACE.
 */
public class CacheDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:selberix://([^:/]+):(\\d+)/(.+)");

    static {
        try {
            DriverManager.registerDriver(new CacheDriver());
        } catch (SQLException e) {
            // A failed registration fails class initialization, so the driver never loads
            // unregistered.
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Null for a foreign URL lets DriverManager try its other drivers; a URL with the right
        // prefix but the wrong shape gets SQLException 08001 instead.
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            throw new SQLException("Invalid URL: " + url, "08001");
        }
        // A port with more digits than an int holds makes Integer.parseInt throw
        // NumberFormatException.
        return new CacheConnection(matcher.group(1), Integer.parseInt(matcher.group(2)), matcher.group(3),
                info.getProperty("user"), info.getProperty("password"));
    }

    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.startsWith("jdbc:selberix:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Not supported", "IM001");
    }
}
