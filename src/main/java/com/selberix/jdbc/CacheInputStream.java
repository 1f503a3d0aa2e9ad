/*
 * Streams a server-side value named by id, fetching it chunk by chunk with STREAM_READ requests on
 * the given cursor. The constructor reads the first chunk at once, which is how isNull knows
 * whether the server has the stream. read serves bytes from the current chunk and calls readChunk
 * for the next one until a chunk is marked last.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * An InputStream over a server stream id, read in chunks.
 */
public class CacheInputStream extends InputStream {

    private final CacheConnection connection;
    private final String id;
    private final int cursor;
    /**
     * Byte position in the server stream of the next chunk to ask for; grows by each chunk's
     * length.
     */
    private int offset;
    private byte[] chunk;
    private int position = 0;
    private boolean last;

    CacheInputStream(CacheConnection connection, String id, int cursor, int kind, int jdbcType, int offset) throws SQLException {
        this.connection = connection;
        this.id = id;
        this.cursor = cursor;
        this.offset = offset;
        readChunk();
    }

    private void readChunk() throws SQLException {
        // Holding the connection's messageCount lock keeps this request and its reply together,
        // apart from other requests made under the same lock.
        synchronized (connection.messageCount) {
            connection.outMessage.wire.writeHeader(cursor, CacheConnection.STREAM_READ);
            connection.outMessage.wire.set(id);
            connection.outMessage.wire.set(offset);
            connection.outMessage.wire.set(RealStream.CHUNK);
            connection.outMessage.send(connection.messageCount.getCount());
            // A reply header of 100 marks this chunk as the stream's last.
            last = connection.inMessage.readHeader(cursor, 0, 100) == 100;
            chunk = connection.inMessage.wire.getByte();
        }
        position = 0;
        if (chunk != null) {
            offset += chunk.length;
        }
    }

    /** True when the server knows no stream by this id. */
    boolean isNull() {
        return chunk == null;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // The & 0xff turns a byte of -1 into 255, so only end of stream returns -1.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] buffer, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        try {
            // An exhausted chunk that is not last triggers another request, repeated if the server
            // sends an empty one; a null chunk stops the loop.
            while (chunk != null && position == chunk.length && !last) {
                readChunk();
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (chunk == null || position == chunk.length) {
            return -1;
        }
        int n = Math.min(len, chunk.length - position);
        System.arraycopy(chunk, position, buffer, off, n);
        position += n;
        return n;
    }
}
