/*
 * Writes the message built in wire to the socket and records its number so that
 * InStream.readHeader can match the reply against it.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

class OutStream {

    SysList wire = new SysList();
    private final CacheConnection connection;
    private final OutputStream out;

    OutStream(CacheConnection connection) throws IOException {
        this.connection = connection;
        this.out = connection.socket.getOutputStream();
    }

    void send(int messageNumber) throws SQLException {
        try {
            synchronized (out) {
                // The number is recorded under the same lock as the write, so a concurrent sender
                // cannot change it between the recording and the bytes going out.
                connection.lastMessageNumber = messageNumber;
                wire.send(out, messageNumber);
            }
        } catch (IOException e) {
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
    }

    /**
     * Swaps in another list as the outgoing message and returns the previous one so that the
     * caller can put it back.
     */
    SysList setWire(SysList newWire) {
        SysList old = wire;
        wire = newWire;
        return old;
    }
}
