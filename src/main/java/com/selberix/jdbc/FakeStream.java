package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads a stream and returns its content, to be sent inline.
 */
class FakeStream {

    /** A String for a character InputStream (kind 0) or a Reader (4), a byte[] for a binary one (1); length -1 reads to the end. */
    static Object sendStream(Object data, int length, int kind) throws SQLException {
        try {
            if (kind == 4) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                int n;
                while ((length < 0 || text.length() < length) && (n = ((Reader) data).read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - text.length()))) > 0) {
                    text.append(buffer, 0, n);
                }
                return text.toString();
            }
            InputStream in = (InputStream) data;
            byte[] bytes = length < 0 ? in.readAllBytes() : in.readNBytes(length);
            return kind == 1 ? bytes : new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new SQLException("Error reading stream: " + e.getMessage());
        }
    }
}
