package com.selberix.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A Reader over a server stream id.
 */
public class CacheReader extends Reader {

    CacheReader(CacheConnection connection, String id, int cursor, int jdbcType, int offset) throws SQLException {
        throw CacheWrapper.notSupported();
    }

    boolean isNull() {
        return true;
    }

    public int read(char[] buffer, int off, int len) throws IOException {
        return -1;
    }

    public void close() throws IOException {
    }
}
