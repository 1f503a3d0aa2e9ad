/*
 * Runs the driver's PreparedStatement against the connection that ServerSupport provides. The
 * tests cover typed values and NULL read back unchanged, batches and clearBatch, large CLOB and
 * BLOB parameters given as readers and streams, rebinding after clearParameters, and running again
 * after a schema change. Each test creates its own table, binds and runs through a prepared
 * statement, and then checks the stored rows through a separate statement.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class PreparedStatementTest extends ServerSupport {

    @Test
    void insertedValuesReadBackEqual() throws SQLException {
        connection.createStatement().executeUpdate("CREATE TABLE person (id INTEGER, name VARCHAR(20), pay DECIMAL(8,2), born DATE, seen TIMESTAMP, ok BOOLEAN, note VARCHAR(5))");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO person VALUES (?, ?, ?, ?, ?, ?, ?)");
        // The fraction .125 checks that fractional seconds survive the round trip, because the
        // later comparison uses Timestamp.equals.
        Timestamp seen = Timestamp.valueOf("2024-02-29 13:45:30.125");
        insert.setInt(1, 7);
        insert.setString(2, "Ann");
        insert.setBigDecimal(3, new BigDecimal("1234.50"));
        insert.setDate(4, Date.valueOf("1990-05-17"));
        insert.setTimestamp(5, seen);
        insert.setBoolean(6, true);
        // Column 7 is bound to SQL NULL; the select reads it with getString, and wasNull must then
        // report true.
        insert.setNull(7, Types.VARCHAR);
        assertEquals(1, insert.executeUpdate());

        PreparedStatement select = connection.prepareStatement("SELECT name, pay, born, seen, ok, note FROM person WHERE id = ?");
        select.setInt(1, 7);
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        assertEquals("Ann", rs.getString(1));
        // BigDecimal.equals also compares scale, so the value must come back with scale 2, as
        // DECIMAL(8,2) declares.
        assertEquals(new BigDecimal("1234.50"), rs.getBigDecimal(2));
        assertEquals(Date.valueOf("1990-05-17"), rs.getDate(3));
        assertEquals(seen, rs.getTimestamp(4));
        assertTrue(rs.getBoolean(5));
        assertNull(rs.getString(6));
        assertTrue(rs.wasNull());
        assertFalse(rs.next());
    }

    @Test
    void batchSendsEachParameterSet() throws SQLException {
        connection.createStatement().executeUpdate("CREATE TABLE tag (n INTEGER, label VARCHAR(10))");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO tag VALUES (?, ?)");
        for (int i = 1; i <= 3; i++) {
            insert.setInt(1, i);
            insert.setString(2, "t" + i);
            insert.addBatch();
        }
        // Each of the three batched parameter sets reports one inserted row.
        assertArrayEquals(new int[] {1, 1, 1}, insert.executeBatch());
        insert.setInt(1, 4);
        insert.setString(2, "t4");
        insert.addBatch();
        // clearBatch drops the pending set for n = 4, so executeBatch returns an empty array, and
        // the table keeps 3 rows whose n sum to 1 + 2 + 3 = 6.
        insert.clearBatch();
        assertEquals(0, insert.executeBatch().length);
        ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*), SUM(n) FROM tag");
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals(6, rs.getInt(2));
    }

    @Test
    void clobsAndBlobsReadBackWhole() throws SQLException, IOException {
        connection.createStatement().executeUpdate("CREATE TABLE doc (id INTEGER, body CLOB, data BLOB)");
        // The text and bytes are large and patterned, so any lost or reordered chunk changes the
        // value read back.
        char[] chars = new char[70000];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ('a' + i % 26);
        }
        String text = new String(chars);
        byte[] bytes = new byte[50000];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps every 256 values, so every byte value appears, negatives included.
            bytes[i] = (byte) i;
        }
        // the first run goes inline, before the server has described the parameters; the second as streams
        PreparedStatement insert = connection.prepareStatement("INSERT INTO doc VALUES (?, ?, ?)");
        insert.setInt(1, 1);
        insert.setCharacterStream(2, new StringReader(text));
        // A single read from a SequenceInputStream returns at most the rest of the current piece
        // (20000 bytes here), so all 50000 bytes arrive only if the stream is read until it
        // reports -1.
        insert.setBinaryStream(3, new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 20000), new ByteArrayInputStream(bytes, 20000, 30000)));
        assertEquals(1, insert.executeUpdate());
        insert.setInt(1, 2);
        // The length-taking variants carry the same content: ASCII bytes of the same text and the
        // same byte array. Both rows must therefore read back identical.
        insert.setAsciiStream(2, new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), text.length());
        insert.setBinaryStream(3, new ByteArrayInputStream(bytes), bytes.length);
        assertEquals(1, insert.executeUpdate());

        ResultSet rs = connection.prepareStatement("SELECT body, data FROM doc ORDER BY id").executeQuery();
        // Each row is checked through getString, a character stream, an ASCII stream, getBytes and
        // a binary stream.
        for (int row = 1; row <= 2; row++) {
            assertTrue(rs.next());
            assertEquals(text, rs.getString(1));
            Reader reader = rs.getCharacterStream(1);
            StringBuilder read = new StringBuilder();
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                read.append((char) c);
            }
            assertEquals(text, read.toString());
            assertEquals(text, new String(rs.getAsciiStream(1).readAllBytes(), StandardCharsets.US_ASCII));
            assertArrayEquals(bytes, rs.getBytes(2));
            InputStream in = rs.getBinaryStream(2);
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertFalse(rs.next());
    }

    @Test
    void unboundParameterFailsAndClearedParametersTakeNewValues() throws SQLException {
        connection.createStatement().executeUpdate("CREATE TABLE city (id INTEGER, name VARCHAR(10))");
        connection.createStatement().executeUpdate("INSERT INTO city VALUES (1, 'Oslo'), (2, 'Rome')");
        // The <> condition adds a second marker, so two parameters must be bound.
        PreparedStatement select = connection.prepareStatement("SELECT name FROM city WHERE id = ? AND name <> ?");
        select.setInt(1, 1);
        select.setString(2, "x");
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        assertEquals("Oslo", rs.getString(1));

        // After clearParameters only parameter 1 is rebound. Running with parameter 2 unset must
        // throw, and binding it afterwards lets the same statement run, returning the row with id
        // 2.
        select.clearParameters();
        select.setInt(1, 2);
        assertThrows(SQLException.class, select::executeQuery);
        select.setString(2, "x");
        rs = select.executeQuery();
        assertTrue(rs.next());
        assertEquals("Rome", rs.getString(1));
        assertFalse(rs.next());
    }

    @Test
    void plainStatementRefusesMarkersAndPreparedRunsAgainAfter404() throws SQLException {
        // A plain Statement whose text contains a marker must fail with SQLSTATE 07001, the
        // standard code for a wrong number of parameters.
        SQLException e = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT 1 FROM (VALUES(0)) WHERE 1 = ?"));
        assertEquals("07001", e.getSQLState());

        connection.createStatement().executeUpdate("CREATE TABLE box (n INTEGER, body CLOB)");
        PreparedStatement insert = connection.prepareStatement("INSERT INTO box (n, body) VALUES (?, ?)");
        insert.setInt(1, 1);
        insert.setString(2, "one");
        insert.executeUpdate();
        // a schema change makes the server forget its prepares: the next run prepares again and resends its stream
        connection.createStatement().executeUpdate("ALTER TABLE box ADD COLUMN extra INTEGER");
        insert.setInt(1, 2);
        // This time the CLOB is bound as a reader, and reading back "two" confirms that its
        // content reached the row after the statement was prepared again.
        insert.setCharacterStream(2, new StringReader("two"));
        assertEquals(1, insert.executeUpdate());
        ResultSet rs = connection.createStatement().executeQuery("SELECT body FROM box WHERE n = 2");
        assertTrue(rs.next());
        assertEquals("two", rs.getString(1));
    }
}
