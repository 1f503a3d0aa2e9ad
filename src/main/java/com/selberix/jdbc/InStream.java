/*
 * Reads one framed server reply from the connection's input stream into the reusable wire list and
 * confirms that it answers the last request sent. readHeader reads the fixed header and sizes the
 * body from the header's length field. It then checks the message number against
 * connection.lastMessageNumber, which OutStream.send sets, and checks the cursor against the
 * caller's. It then maps the status to a return value or an exception, and callers read the
 * reply's elements from wire in order.
 */
package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

class InStream {

    /**
     * Each reply replaces wire.buf with a fresh, headerless body, so start and offset are reset to
     * 0 below.
     */
    SysList wire = new SysList();
    private final CacheConnection connection;
    private final DataInputStream in;

    InStream(CacheConnection connection) throws IOException {
        // Refuses to build a reader over a socket that is already closed.
        if (connection.socket.isClosed()) {
            throw new IOException("Socket is closed");
        }
        this.connection = connection;
        this.in = connection.in;
    }

    /**
     * Reads one reply into wire and returns its status. accept 0 takes status 0, 100 takes 0 and 100,
     * 504 takes 0, 100 and 404; an error reply throws the server's exception.
     */
    int readHeader(int cursor, int reserved, int accept) throws SQLException {
        byte[] header = new byte[SysList.HEADER_SIZE];
        try {
            // Header and body are read under one lock so that two threads can never pair one
            // reply's header with another reply's body.
            synchronized (in) {
                in.readFully(header);
                // The first four header bytes are the body length, little-endian, as SysList.send
                // writes them.
                wire.buf = new byte[SysList.getInt(header, 0)];
                in.readFully(wire.buf);
            }
        } catch (IOException e) {
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
        wire.size = wire.buf.length;
        wire.start = wire.offset = 0;
        // The status is a 16-bit little-endian value in header bytes 14 and 15.
        int status = (header[14] & 0xff) | (header[15] & 0xff) << 8;
        // A mismatch in message number (bytes 4-7) or cursor (bytes 8-11) means the stream is out
        // of step, so the reply is rejected before its status is trusted.
        if (SysList.getInt(header, 4) != connection.lastMessageNumber || SysList.getInt(header, 8) != cursor) {
            throw new SQLException("Communication link failure: reply out of sequence", "08S01", 461);
        }
        // An error body holds an int vendor code, then the SQLSTATE, then the message text, read
        // in that order.
        if (status == 1) {
            int code = wire.getInt();
            String sqlState = wire.getString();
            throw new SQLException(wire.getString(), sqlState, code);
        }
        // Example: with accept 100, status 404 matches none of these cases and falls through to
        // the unexpected-status error.
        if (status == 0 || (status == 100 && accept >= 100) || (status == 404 && accept == 504)) {
            return status;
        }
        throw new SQLException("Communication link failure: unexpected reply status " + status, "08S01", 461);
    }
}
