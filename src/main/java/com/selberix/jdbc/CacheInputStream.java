package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An InputStream over a server stream id.
 */
public class CacheInputStream extends InputStream {

    CacheInputStream(CacheConnection connection, String id, int cursor, int kind, int jdbcType, int offset) throws SQLException {
        throw CacheWrapper.notSupported();
    }

    boolean isNull() {
        return true;
    }

    public int read() throws IOException {
        return -1;
    }
}
