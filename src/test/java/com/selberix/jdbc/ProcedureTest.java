/*
 * Checks procedure and function calls through the driver. Repeated CALL texts must reuse the
 * server cursor prepared for them and survive a schema change. The tests also cover OUT and INOUT
 * values and function results on CallableStatement, several dynamic result sets in turn, EXEC with
 * named arguments, and the SQL dialect setting on connections and statements. Statements are cast
 * to CacheStatement and CacheConnection to reach serverCursorNumber and setSQLDialect.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.Test;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

class ProcedureTest extends ServerSupport {

    @Test
    void callsRunAgainOnTheCachedPrepare() throws SQLException {
        CacheStatement st = (CacheStatement) connection.createStatement();
        st.executeUpdate("CREATE TABLE pet (id INTEGER, name VARCHAR(10))");
        st.executeUpdate("CREATE PROCEDURE addpet(IN id INTEGER, IN name VARCHAR(10)) MODIFIES SQL DATA INSERT INTO pet VALUES (id, name)");
        st.executeUpdate("CREATE PROCEDURE pets(IN low INTEGER) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC"
                + " DECLARE r CURSOR WITH RETURN FOR SELECT name FROM pet WHERE id >= low ORDER BY id; OPEN r; END");
        assertEquals(0, st.executeUpdate("CALL addpet(1, 'x')")); // HSQLDB counts no rows for a CALL
        // The cursor number after the first call is kept. The second CALL with other literal
        // arguments must leave it unchanged, which shows both texts map to one cached prepare.
        int cursor = st.serverCursorNumber;
        assertEquals(0, st.executeUpdate("CALL addpet(2, 'y')"));
        assertEquals(cursor, st.serverCursorNumber);

        ResultSet rs = st.executeQuery("CALL pets(1)");
        cursor = st.serverCursorNumber;
        assertTrue(rs.next());
        assertEquals("x", rs.getString(1));
        assertTrue(rs.next());
        // The column label is looked up as NAME, since HSQLDB stores unquoted identifiers in upper
        // case.
        assertEquals("y", rs.getString("NAME"));
        assertFalse(rs.next());
        // pets(2) reuses the cursor of pets(1); only y has an id of 2 or more.
        rs = st.executeQuery("CALL pets(2)");
        assertEquals(cursor, st.serverCursorNumber);
        assertTrue(rs.next());
        assertEquals("y", rs.getString(1));
        assertFalse(rs.next());

        // a schema change makes the server forget its prepared calls: it answers 404 and they are made again
        connection.createStatement().executeUpdate("CREATE TABLE other (a INTEGER)");
        st.executeUpdate("CALL addpet(3, 'z')");
        st.executeUpdate("CALL addpet(4, 'w')");
        // After the two calls at ids 3 and 4, pets(4) must return only w.
        rs = st.executeQuery("CALL pets(4)");
        assertTrue(rs.next());
        assertEquals("w", rs.getString(1));
        assertFalse(rs.next());
    }

    @Test
    void callableReadsOutValuesByIndexAndName() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE PROCEDURE half(IN a INTEGER, OUT b INTEGER) BEGIN ATOMIC SET b = a / 2; END");
        st.executeUpdate("CREATE PROCEDURE bump(INOUT n INTEGER) BEGIN ATOMIC SET n = n + 1; END");
        st.executeUpdate("CREATE FUNCTION ten(x INTEGER) RETURNS INTEGER RETURN x * 10");
        CallableStatement cs = connection.prepareCall("{call half(?, ?)}");
        // The name a is set, B is registered and b is read, so parameter names are matched
        // regardless of case.
        cs.setInt("a", 8);
        cs.registerOutParameter("B", Types.INTEGER);
        // The result is false because the procedure returns no result set.
        assertFalse(cs.execute());
        // 8 / 2 = 4 is read both by index 2 and by name.
        assertEquals(4, cs.getInt(2));
        assertEquals(4, cs.getInt("b"));
        assertFalse(cs.wasNull());
        // A NULL input makes b NULL as well, so getObject returns null and wasNull is true.
        cs.setNull(1, Types.INTEGER);
        cs.execute();
        assertNull(cs.getObject("b"));
        assertTrue(cs.wasNull());

        // In the return-value escape, parameter 1 is the result and parameter 2 the argument:
        // ten(3) = 30.
        cs = connection.prepareCall("{? = call ten(?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 3);
        cs.execute();
        assertEquals(30, cs.getInt(1));

        // An INOUT parameter is both set and registered at index 1: 5 + 1 = 6.
        cs = connection.prepareCall("{call bump(?)}");
        cs.setInt(1, 5);
        cs.registerOutParameter(1, Types.INTEGER);
        cs.execute();
        assertEquals(6, cs.getInt(1));
    }

    @Test
    void severalResultsOneAfterTheOther() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE bird (id INTEGER, name VARCHAR(10))");
        st.executeUpdate("INSERT INTO bird VALUES (1, 'owl')");
        st.executeUpdate("CREATE PROCEDURE twice() READS SQL DATA DYNAMIC RESULT SETS 2 BEGIN ATOMIC"
                + " DECLARE a CURSOR WITH RETURN FOR SELECT id FROM bird; DECLARE b CURSOR WITH RETURN FOR SELECT name FROM bird;"
                + " OPEN a; OPEN b; END");
        // The result is true because the first result of the call is a result set.
        assertTrue(st.execute("CALL twice()"));
        ResultSet rs = st.getResultSet();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertTrue(st.getMoreResults());
        rs = st.getResultSet();
        assertTrue(rs.next());
        assertEquals("owl", rs.getString(1));
        // After the last result set, getMoreResults returns false and getUpdateCount returns -1,
        // the JDBC signal that no results remain.
        assertFalse(st.getMoreResults());
        assertEquals(-1, st.getUpdateCount());

        PreparedStatement ps = connection.prepareStatement("CALL twice()");
        for (int run = 0; run < 2; run++) {
            // Run 0 uses executeQuery and run 1 uses execute with getResultSet, so both entry
            // points must start at the first of the two results.
            rs = run == 0 ? ps.executeQuery() : ps.execute() ? ps.getResultSet() : null;
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(ps.getMoreResults());
            rs = ps.getResultSet();
            assertTrue(rs.next());
            assertEquals("owl", rs.getString(1));
            assertFalse(ps.getMoreResults());
            // a schema change on another connection: the call runs again all the same
            connect("SYS").createStatement().executeUpdate("CREATE TABLE t" + run + " (a INTEGER)");
        }
    }

    @Test
    void execBindsTheArgumentsByName() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE TABLE tag (id INTEGER, txt VARCHAR(10))");
        st.executeUpdate("CREATE PROCEDURE tagit(IN b VARCHAR(10), IN a INTEGER) MODIFIES SQL DATA INSERT INTO tag VALUES (a, b)");
        // The arguments are named in the opposite order to the declaration (b, a); binding by name
        // puts 1 into a and 'x' into b. The same text runs twice.
        assertFalse(st.execute("EXEC tagit @a = 1, @b = 'x'"));
        assertFalse(st.execute("EXEC tagit @a = 1, @b = 'x'"));
        ResultSet rs = st.executeQuery("SELECT id, txt FROM tag");
        for (int i = 0; i < 2; i++) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("x", rs.getString(2));
        }
        assertFalse(rs.next());
    }

    @Test
    void dialectSwitchesTheServersSyntax() throws SQLException {
        // CONVERT with the type first is rejected under the default dialect.
        String convert = "SELECT CONVERT(INTEGER, '12') FROM (VALUES(0))";
        CacheStatement before = (CacheStatement) connection.createStatement();
        before.executeUpdate("CREATE TABLE t (id INTEGER, n INTEGER)");
        assertThrows(SQLException.class, () -> before.executeQuery(convert));
        ((CacheConnection) connection).setSQLDialect(1);
        // A statement created after the connection switches to dialect 1 accepts CONVERT.
        ResultSet rs = connection.createStatement().executeQuery(convert);
        assertTrue(rs.next());
        assertEquals(12, rs.getInt(1));
        // The statement made before the switch still fails, so the connection's dialect applies
        // only to statements created afterwards.
        assertThrows(SQLException.class, () -> before.executeQuery(convert));
        before.setSQLDialect(1);
        rs = before.executeQuery(convert);
        assertTrue(rs.next());
        assertEquals(12, rs.getInt(1));

        Statement st = connection.createStatement();
        // Under dialect 1, plain and prepared statements still report update counts of 1.
        assertEquals(1, st.executeUpdate("INSERT INTO t VALUES (1, 5)"));
        assertFalse(st.execute("UPDATE t SET n = 6"));
        assertEquals(1, st.getUpdateCount());
        assertEquals(1, connection.prepareStatement("UPDATE t SET n = 7").executeUpdate());
        assertTrue(st.execute("SELECT n FROM t"));
        rs = st.getResultSet();
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));

        // the server compiles a dialect's statement apart from the same text in another dialect
        before.setSQLDialect(3);
        // Dialect 3 accepts ROWNUM.
        rs = before.executeQuery("SELECT ROWNUM FROM t ORDER BY id");
        assertTrue(rs.next());
        CacheStatement plain = (CacheStatement) connection.createStatement();
        plain.setSQLDialect(0);
        // The same text fails under dialect 0 on another statement, so the compile made under
        // dialect 3 is not shared.
        assertThrows(SQLException.class, () -> plain.executeQuery("SELECT ROWNUM FROM t ORDER BY id"));
        plain.setSQLDialect(9);
        // setSQLDialect accepts 9, and the statement fails only when it runs, with exactly this
        // message.
        SQLException e = assertThrows(SQLException.class, () -> plain.executeQuery("SELECT 1 FROM t"));
        assertEquals("Unknown SQL dialect: 9", e.getMessage());
    }

    @Test
    void callErrorsUseTheCodesWords() throws SQLException {
        Statement st = connection.createStatement();
        st.executeUpdate("CREATE PROCEDURE two(IN a INTEGER, IN b INTEGER) BEGIN ATOMIC DECLARE c INTEGER; SET c = a + b; END");
        // One argument for a two-parameter procedure must fail with this message, and two
        // arguments must then run.
        SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("CALL two(1)"));
        assertEquals("Parameter list mismatch", e.getMessage());
        assertEquals(0, st.executeUpdate("CALL two(1, 2)"));
        // A return-value escape on a plain Statement must fail with this message.
        e = assertThrows(SQLException.class, () -> st.execute("{? = call f(1)}"));
        assertEquals("No output parameters allowed", e.getMessage());
    }
}
