package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * Sends a stream to the server; the stream id it answers goes out as the parameter.
 */
class RealStream {

    static Object sendStream(CacheConnection connection, Object data, int length, int kind, int jdbcType, int cursor) throws SQLException {
        throw CacheWrapper.notSupported();
    }
}
