package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * Reads a stream and returns its content, to be sent inline.
 */
class FakeStream {

    static Object sendStream(Object data, int length, int kind) throws SQLException {
        throw CacheWrapper.notSupported();
    }
}
