/*
 * End-to-end tests of the driver's Statement against the shared server. Each test creates its own
 * tables on a connection opened by ServerSupport. The tests cover chunked fetching and metadata,
 * update counts, the execute/getResultSet/getMoreResults protocol, and literals passed through
 * unchanged. They also cover reuse of the server-side prepare and re-preparing after the server
 * forgets it, error states, and transaction control. Two tests cast to CacheStatement to read
 * internal fields.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

class StatementTest extends ServerSupport {

    @Test
    void queryReadsEveryChunk() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE big (id INTEGER, name VARCHAR(100))");
        // This inserts ids 1 to 3000, enough rows that the query below cannot arrive in a single
        // reply.
        st.executeUpdate("INSERT INTO big SELECT x, 'name ' || x FROM UNNEST(SEQUENCE_ARRAY(1, 3000, 1)) AS t(x)");
        ResultSet rs = st.executeQuery("SELECT id, name AS label FROM big WHERE id > 10 AND name <> 'x' ORDER BY 1");
        // fetchDone is still false right after the query. This shows not every row came with the
        // first reply, so the loop below must fetch further chunks.
        assertFalse(((CacheStatement) st).fetchDone);
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(2, md.getColumnCount());
        assertEquals(Types.INTEGER, md.getColumnType(1));
        // The unquoted alias comes back upper-cased, as does the table name checked on the next
        // line.
        assertEquals("LABEL", md.getColumnLabel(2));
        assertEquals("BIG", md.getTableName(1));
        // The filter id > 10 makes the first row 11. After the last row, 3000, the counter stands
        // at 3001, so the check below proves none of the 2990 rows was skipped.
        int expected = 11;
        while (rs.next()) {
            assertEquals(expected, rs.getInt(1));
            // getObject must give an Integer equal to the boxed counter, and the lower-case label
            // must still find the upper-cased column.
            assertEquals(expected, rs.getObject("id"));
            assertEquals("name " + expected, rs.getString("label"));
            expected++;
        }
        assertEquals(3001, expected);

        // A new query on the same statement replaces the earlier result. VALUES(0) supplies
        // exactly one row.
        rs = st.executeQuery("SELECT 'abc', 4.25 FROM (VALUES(0))");
        assertTrue(rs.next());
        assertEquals("abc", rs.getString(1));
        assertEquals(4.25, rs.getDouble(2));
        assertFalse(rs.next());
    }

    @Test
    void updatesGiveTheirCounts() throws SQLException {
        Statement st = connection.createStatement();
        // DDL reports a count of 0.
        assertEquals(0, st.executeUpdate("CREATE TABLE pet (id INTEGER, name VARCHAR(10))"));
        assertEquals(1, st.executeUpdate("INSERT INTO pet VALUES (1, 'Rex')"));
        assertEquals(1, st.executeUpdate("INSERT INTO pet VALUES (2, 'Tom')"));
        // Both rows match id < 5, so the count is 2.
        assertEquals(2, st.executeUpdate("UPDATE pet SET name = 'Max' WHERE id < 5"));
        assertEquals(1, st.executeUpdate("DELETE FROM pet WHERE id = 1"));
        ResultSet rs = st.executeQuery("SELECT name FROM pet");
        assertTrue(rs.next());
        assertEquals("Max", rs.getString(1));
        assertFalse(rs.next());
    }

    @Test
    void executeTellsQueriesFromUpdates() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE note (txt VARCHAR(10))");
        // execute gives false for a statement that yields an update count, and then no result set
        // is available.
        assertFalse(st.execute("INSERT INTO note VALUES ('hi')"));
        assertNull(st.getResultSet());
        assertEquals(1, st.getUpdateCount());
        assertTrue(st.execute("SELECT txt FROM note"));
        ResultSet rs = st.getResultSet();
        assertTrue(rs.next());
        assertEquals("hi", rs.getString(1));
        assertEquals(-1, st.getUpdateCount());
        // getMoreResults closes the current result set and, with no further result, gives false.
        // The update count then stays at -1.
        assertFalse(st.getMoreResults());
        assertTrue(rs.isClosed());
        assertEquals(-1, st.getUpdateCount());
        assertFalse(st.execute("UPDATE note SET txt = 'ho'"));
        // The same applies after an update: once getMoreResults is called, the count is used up
        // and reads -1.
        assertFalse(st.getMoreResults());
        assertEquals(-1, st.getUpdateCount());
    }

    @Test
    void typedLiteralsStayInTheText() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE visit (id INTEGER, d DATE, t TIME, s TIMESTAMP)");
        // Plain string literals are converted to the DATE, TIME and TIMESTAMP column types on
        // insert.
        st.executeUpdate("INSERT INTO visit VALUES (1, '2024-01-12', '10:11:12', '2024-01-12 10:11:12')");
        // The typed literals and the INTERVAL must reach the server as written. The stored
        // timestamp minus one day is earlier than the stored value, so row 1 matches.
        ResultSet rs = st.executeQuery("SELECT id FROM visit WHERE d = DATE '2024-01-12' AND t = TIME '10:11:12'"
                + " AND s > TIMESTAMP '2024-01-12 10:11:12' - INTERVAL '1' DAY");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
    }

    @Test
    void secondRunUsesTheCachedPrepareAndPreparesAgainAfter404() throws SQLException {
        // The cast to CacheStatement exposes serverCursorNumber, which identifies the server-side
        // prepare in use.
        CacheStatement st = (CacheStatement) connection.createStatement();
        st.executeUpdate("CREATE TABLE item (a INTEGER)");
        st.executeUpdate("INSERT INTO item VALUES (1)");
        st.executeUpdate("INSERT INTO item VALUES (2)");
        ResultSet rs = st.executeQuery("SELECT a FROM item WHERE a = 1");
        assertTrue(rs.next());
        int cursor = st.serverCursorNumber;
        // This query differs from the previous one only in its literal. An unchanged
        // serverCursorNumber shows it reused the cached prepare instead of preparing again.
        rs = st.executeQuery("SELECT a FROM item WHERE a = 2");
        assertEquals(cursor, st.serverCursorNumber);
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        // A query of another shape runs in between, so the update pair below starts from a
        // different prepare.
        st.executeQuery("SELECT * FROM item WHERE a = 1");
        assertEquals(1, st.executeUpdate("UPDATE item SET a = 3 WHERE a = 1"));
        cursor = st.serverCursorNumber;
        assertEquals(1, st.executeUpdate("UPDATE item SET a = 4 WHERE a = 3"));
        assertEquals(cursor, st.serverCursorNumber);

        // a schema change on any connection makes the server forget its prepared statements: it answers 404
        connect("SYS").createStatement().executeUpdate("ALTER TABLE item ADD COLUMN b VARCHAR(5) DEFAULT 'z'");
        // The first run after the schema change meets the 404, prepares again and still reports
        // one changed row.
        assertEquals(1, st.executeUpdate("UPDATE item SET a = 5 WHERE a = 4"));
        rs = st.executeQuery("SELECT * FROM item WHERE a = 2");
        // The fresh prepare sees the added column, and existing rows carry its default.
        assertEquals(2, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertEquals("z", rs.getString(2));
    }

    @Test
    void errorsCarryTheServersStateAndTheCodesWords() throws SQLException {
        Statement st = connection.createStatement();
        // A missing table gives SQLState 42501, and the message names the table in upper case.
        SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM nosuch"));
        assertEquals("42501", e.getSQLState());
        assertTrue(e.getMessage().contains("NOSUCH"));
        // A wrong password fails at connect time with SQLState 28000.
        e = assertThrows(SQLException.class, () -> connect("wrong"));
        assertEquals("28000", e.getSQLState());
        st.close();
        // After close, the statement refuses work with this message; nothing is sent to the
        // server.
        e = assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM nosuch"));
        assertEquals("This Statement object is closed", e.getMessage());
    }

    @Test
    void commitAndRollbackReachTheServer() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE account (n INTEGER)");
        // With auto-commit off, the next insert is discarded by rollback and the one after it is
        // kept by commit.
        connection.setAutoCommit(false);
        st.executeUpdate("INSERT INTO account VALUES (1)");
        connection.rollback();
        st.executeUpdate("INSERT INTO account VALUES (2)");
        connection.commit();
        // A second connection sees only committed data. Reading only row 2 shows that both
        // rollback and commit reached the server.
        ResultSet rs = connect("SYS").createStatement().executeQuery("SELECT n FROM account");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertFalse(rs.next());
    }
}
