/*
 * Decodes a server stream, read in chunks by a CacheInputStream, into characters with the
 * connection's charset; reads and close go to the InputStreamReader.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A Reader over a server stream id: the stream's bytes decoded in the connection's charset.
 */
public class CacheReader extends Reader {

    private final CacheInputStream stream;
    private final Reader reader;

    CacheReader(CacheConnection connection, String id, int cursor, int jdbcType, int offset) throws SQLException {
        // Building the stream fetches its first chunk, so isNull can answer right away.
        stream = new CacheInputStream(connection, id, cursor, 0, jdbcType, offset);
        reader = new InputStreamReader(stream, connection.connectionInfo.charset);
    }

    boolean isNull() {
        return stream.isNull();
    }

    public int read(char[] buffer, int off, int len) throws IOException {
        return reader.read(buffer, off, len);
    }

    public void close() throws IOException {
        reader.close();
    }
}
