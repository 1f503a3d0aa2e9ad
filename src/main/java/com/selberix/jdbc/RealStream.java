/*
 * Uploads stream content in chunks of CHUNK bytes, one STREAM_WRITE request and reply per chunk.
 * Each request carries the id the server returned for the previous chunk, empty for the first, and
 * the last id returned becomes the parameter value. The whole exchange runs under the connection's
 * messageCount lock, so no other message can come between the chunks.
 */
package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Sends a stream to the server; the stream id it answers goes out as the parameter.
 */
class RealStream {

    static final int CHUNK = 32000;

    static Object sendStream(CacheConnection connection, Object data, int length, int kind, int jdbcType, int cursor) throws SQLException {
        Object content = FakeStream.sendStream(data, length, kind);
        byte[] bytes = content instanceof String ? ((String) content).getBytes(connection.connectionInfo.charset) : (byte[]) content;
        String id = "";
        synchronized (connection.messageCount) {
            int from = 0;
            // The do-while sends at least one request, so empty content still gets an id from the
            // server.
            do {
                // Example: 70000 bytes go out as 0-32000, 32000-64000 and 64000-70000, three round
                // trips.
                int to = Math.min(bytes.length, from + CHUNK);
                connection.outMessage.wire.writeHeader(cursor, CacheConnection.STREAM_WRITE);
                connection.outMessage.wire.set(id);
                connection.outMessage.wire.set(jdbcType);
                connection.outMessage.wire.setParameter(Arrays.copyOfRange(bytes, from, to));
                connection.outMessage.send(connection.messageCount.getCount());
                connection.inMessage.readHeader(cursor, 0, 0);
                id = connection.inMessage.wire.getString();
                from = to;
            } while (from < bytes.length);
        }
        return id;
    }
}
