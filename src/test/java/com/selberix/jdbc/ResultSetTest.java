package com.selberix.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.*;

class ResultSetTest extends ServerSupport {

    @Test
    void scrollableQueryMovesBothWays() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE step (n INTEGER)");
        st.executeUpdate("INSERT INTO step SELECT x FROM UNNEST(SEQUENCE_ARRAY(1, 5, 1)) AS t(x)");
        Statement scroll = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        scroll.setFetchSize(2);
        ResultSet rs = scroll.executeQuery("SELECT n FROM step WHERE n > 0 ORDER BY n");
        // the server cursor goes to the next statement; the rows were all taken already
        assertEquals(1, st.executeUpdate("DELETE FROM step WHERE n = 3"));
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        for (int n = 5; n >= 1; n--) {
            assertTrue(rs.previous());
            assertEquals(n, rs.getInt(1));
            assertEquals(n, rs.getRow());
        }
        assertFalse(rs.previous());
        assertTrue(rs.isBeforeFirst());
        assertTrue(rs.absolute(3));
        assertEquals(3, rs.getInt(1));
        assertTrue(rs.relative(-1));
        assertEquals(2, rs.getInt(1));
        assertTrue(rs.first());
        assertTrue(rs.isFirst());
        assertEquals(1, rs.getInt(1));
        assertTrue(rs.last());
        assertTrue(rs.isLast());
        assertEquals(5, rs.getInt(1));
        assertFalse(rs.next());
        assertTrue(rs.absolute(-2));
        assertEquals(4, rs.getInt(1));
        assertFalse(rs.relative(9));
        assertTrue(rs.isAfterLast());

        rs = scroll.executeQuery("SELECT n FROM step WHERE n > 9");
        assertFalse(rs.first());
        assertFalse(rs.isBeforeFirst());
    }

    @Test
    void readOnlyResultSetRefusesUpdates() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE fixed (id INTEGER, name VARCHAR(10))");
        st.executeUpdate("INSERT INTO fixed VALUES (1, 'a')");
        ResultSet rs = st.executeQuery("SELECT name FROM fixed");
        assertTrue(rs.next());
        assertThrows(SQLException.class, () -> rs.updateString(1, "b"));
        assertThrows(SQLException.class, rs::updateRow);
        assertThrows(SQLException.class, () -> rs.absolute(1));
    }
}
