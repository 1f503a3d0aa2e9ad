/*
 * Part of the stand-in for the database server, which cannot be had here (see StubServer).
 */
package com.selberix.stub;

import com.selberix.jdbc.SysList;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stored procedure, several-results and SQL dialect requests, answered with HSQLDB's routines and
 * syntax modes.
 */
class Procedures {

    private static final Pattern CALL = Pattern.compile("^[\\s{]*(?:\\?\\s*=\\s*)?(CALL|EXEC|EXECUTE)\\s+(\\w+)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern RESULT_SETS = Pattern.compile("DYNAMIC RESULT SETS (\\d+)");
    /** HSQLDB's syntax mode for each SQL dialect after 0, the server's own. */
    private static final String[] SYNTAX = {null, "MSS", "MYS", "ORA", "PGS", "DB2"};

    private final Session session;

    Procedures(Session session) {
        this.session = session;
    }

    /** A cursor prepared for a routine: its kind and its parameters' names, a function's return value first. */
    static class Call extends Session.Cursor {
        int kind;
        boolean function;
        boolean matched;
        final List<String> names = new ArrayList<String>();
    }

    /**
     * Finds the routine the text calls, the one of that name whose parameters the arguments fill (any one
     * for the EXEC form), and prepares it. A procedure with one dynamic result set is a query when it is
     * run at once, whose columns its result gives; else it has several results.
     */
    private Call lookUp(String sql, boolean direct) throws SQLException {
        Matcher m = CALL.matcher(sql);
        if (!m.find()) {
            throw new SQLException("Not a procedure call: " + sql, "42000");
        }
        int arguments = m.group(1).toUpperCase().startsWith("EXEC") ? -1 : m.group(3).replaceAll("[^?]", "").length();
        List<Call> routines = new ArrayList<Call>();
        String specific = null;
        try (PreparedStatement find = session.db.prepareStatement("SELECT r.SPECIFIC_NAME, r.ROUTINE_TYPE, r.ROUTINE_DEFINITION, p.PARAMETER_NAME"
                + " FROM INFORMATION_SCHEMA.ROUTINES r LEFT JOIN INFORMATION_SCHEMA.PARAMETERS p ON p.SPECIFIC_SCHEMA = r.SPECIFIC_SCHEMA"
                + " AND p.SPECIFIC_NAME = r.SPECIFIC_NAME WHERE r.ROUTINE_NAME = ? ORDER BY r.SPECIFIC_NAME, p.ORDINAL_POSITION")) {
            find.setString(1, m.group(2).toUpperCase());
            ResultSet rs = find.executeQuery();
            while (rs.next()) {
                if (!rs.getString(1).equals(specific)) {
                    specific = rs.getString(1);
                    Call c = new Call();
                    c.function = rs.getString(2).equals("FUNCTION");
                    Matcher sets = RESULT_SETS.matcher(rs.getString(3));
                    int results = sets.find() ? Integer.parseInt(sets.group(1)) : 0;
                    c.kind = c.function ? 2 : results == 0 ? 0 : results == 1 && direct ? 1 : -1;
                    if (c.function) {
                        c.names.add(null);
                    }
                    routines.add(c);
                }
                if (rs.getString(4) != null) {
                    routines.get(routines.size() - 1).names.add(rs.getString(4));
                }
            }
        }
        if (routines.isEmpty()) {
            throw new SQLException("Procedure not found: " + m.group(2), "42000");
        }
        Call c = routines.get(0);
        for (Call routine : routines) {
            if (arguments < 0 || routine.names.size() - (routine.function ? 1 : 0) == arguments) {
                c = routine;
                c.matched = true;
                break;
            }
        }
        if (!c.matched && c.kind == 1) {
            c.kind = -1;
        }
        c.sql = sql;
        int declared = c.names.size() - (c.function ? 1 : 0);
        c.statement = session.db.prepareCall("CALL " + m.group(2) + "(" + String.join(", ", Collections.nCopies(declared, "?")) + ")");
        session.open(c);
        return c;
    }

    /** [kind][column info when it is odd][per parameter: type, precision, scale, nullable, name, mode]. */
    private void metadata(SysList b, Call c) throws SQLException {
        b.set(c.kind);
        if (c.kind % 2 == 1) {
            Session.columnInfo(b, c.rows.getMetaData());
        }
        ParameterMetaData md = ((PreparedStatement) c.statement).getParameterMetaData();
        ResultSetMetaData value = ((PreparedStatement) c.statement).getMetaData();
        b.set(c.names.size());
        for (int i = 0; i < c.names.size(); i++) {
            int j = c.function ? i : i + 1;
            if (j == 0) {
                b.set(Session.wireType(value.getColumnType(1)));
                b.set(value.getPrecision(1));
                b.set(value.getScale(1));
                b.set(value.isNullable(1));
            } else {
                b.set(Session.wireType(md.getParameterType(j)));
                b.set(md.getPrecision(j));
                b.set(md.getScale(j));
                b.set(md.isNullable(j));
            }
            b.set(c.names.get(i));
            b.set(j == 0 ? ParameterMetaData.parameterModeOut : md.getParameterMode(j));
        }
    }

    /** Runs the call with the client's values; an undefined one, an omitted argument, takes HSQLDB's default, null. */
    private void execute(Call c, Object[] values, int maxRows) throws SQLException {
        CallableStatement statement = (CallableStatement) c.statement;
        ParameterMetaData md = statement.getParameterMetaData();
        for (int i = 1; i <= md.getParameterCount(); i++) {
            if (md.getParameterMode(i) != ParameterMetaData.parameterModeIn) {
                statement.registerOutParameter(i, md.getParameterType(i));
            }
            if (md.getParameterMode(i) != ParameterMetaData.parameterModeOut) {
                statement.setObject(i, values[i - 1]);
            }
        }
        statement.setMaxRows(maxRows);
        statement.execute();
        c.rows = statement.getResultSet();
        c.pending = c.rows != null && c.rows.next();
    }

    /** One element per parameter: the value of an OUT or INOUT one (a function's one-row result first), undefined for the others. */
    private void outValues(SysList b, Call c) throws SQLException {
        CallableStatement statement = (CallableStatement) c.statement;
        ParameterMetaData md = statement.getParameterMetaData();
        if (c.function) {
            b.setParameter(c.rows.getObject(1));
            c.rows = null;
        }
        for (int i = 1; i <= md.getParameterCount(); i++) {
            if (md.getParameterMode(i) == ParameterMetaData.parameterModeIn) {
                b.setUndefined();
            } else {
                b.setParameter(statement.getObject(i));
            }
        }
    }

    /** [an update count, or -1 and the next result's column info and first rows, or -2 when none is left]. */
    private void result(SysList b, Session.Cursor c) throws SQLException, IOException {
        int count = c.statement.getUpdateCount();
        if (c.rows != null) {
            b.set(-1);
            Session.columnInfo(b, c.rows.getMetaData());
            session.appendRows(b, c, 0);
        } else {
            b.set(count >= 0 ? count : -2);
        }
        session.reply(c.pending ? 0 : 100, b);
    }

    // Requests

    /** DIRECT_STORED_PROCEDURE: runs the call unless it has several results or no routine takes its arguments. */
    void direct() throws SQLException, IOException {
        Call c = lookUp(session.body.getString(), true);
        boolean forwardOnly = session.body.getInt() == 0;
        session.body.getInt();
        int maxRows = session.body.getInt();
        boolean run = c.matched && c.kind >= 0;
        if (run) {
            execute(c, session.readParameters().get(0), maxRows);
        }
        SysList b = new SysList();
        metadata(b, c);
        if (run) {
            outValues(b, c);
            if (c.kind % 2 == 0) {
                b.set(Math.max(0, c.statement.getUpdateCount()));
            }
        }
        session.reply(0, b);
        if (run && c.kind % 2 == 1 && forwardOnly) {
            session.sendRows(c, 0);
        }
    }

    /** PREPARE_STORED_PROCEDURE: the metadata alone. */
    void prepare() throws SQLException, IOException {
        SysList b = new SysList();
        metadata(b, lookUp(session.body.getString(), false));
        session.reply(0, b);
    }

    /** Runs the cursor's prepared call and writes its out values; null after a 404. */
    private Call executePrepared(SysList b) throws SQLException, IOException {
        Call c = (Call) session.prepared();
        if (c != null) {
            session.body.getInt();
            session.body.getInt();
            int maxRows = session.body.getInt();
            execute(c, session.readParameters().get(0), maxRows);
            outValues(b, c);
        }
        return c;
    }

    /** STORED_PROCEDURE_QUERY_EXECUTE: [out values], then the rows. */
    void query() throws SQLException, IOException {
        SysList b = new SysList();
        Call c = executePrepared(b);
        if (c != null) {
            session.reply(0, b);
            session.sendRows(c, 0);
        }
    }

    /** STORED_PROCEDURE_UPDATE_EXECUTE: [out values][update count]. */
    void update() throws SQLException, IOException {
        SysList b = new SysList();
        Call c = executePrepared(b);
        if (c != null) {
            b.set(Math.max(0, c.statement.getUpdateCount()));
            session.reply(0, b);
        }
    }

    /** EXECUTE_MULTIPLE_RESULT_SETS: runs the call, then [out values] and its first result; the client takes no 404 here. */
    void multipleResults() throws SQLException, IOException {
        Call c = (Call) session.cursors.get(session.cursor);
        session.body.getInt();
        session.body.getInt();
        execute(c, session.readParameters().get(0), 0);
        SysList b = new SysList();
        outValues(b, c);
        result(b, c);
    }

    /** GET_MORE_RESULTS: the cursor's next result. */
    void moreResults() throws SQLException, IOException {
        Session.Cursor c = session.cursors.get(session.cursor);
        session.body.getInt();
        c.rows = c.statement.getMoreResults() ? c.statement.getResultSet() : null;
        c.pending = c.rows != null && c.rows.next();
        result(new SysList(), c);
    }

    /** DIRECT_EXECUTE_DIALECT: the text prepared in the dialect's syntax mode, then [parameter info] and its first result. */
    void dialect() throws SQLException, IOException {
        int dialect = session.body.getInt();
        if (dialect < 1 || dialect >= SYNTAX.length) {
            throw new SQLException("Unknown SQL dialect: " + dialect, "S1000");
        }
        String mode = "SET DATABASE SQL SYNTAX " + SYNTAX[dialect];
        Session.Cursor c = new Session.Cursor();
        c.sql = session.body.getString();
        session.body.getInt();
        session.body.getInt();
        int maxRows = session.body.getInt();
        session.open(c);
        PreparedStatement statement;
        try (Statement syntax = session.db.createStatement()) {
            syntax.execute(mode + " TRUE");
            try {
                // HSQLDB reuses a statement compiled from the same text: the dialect's comment keeps them apart
                statement = session.db.prepareStatement("/* dialect " + dialect + " */ " + c.sql);
            } finally {
                syntax.execute(mode + " FALSE");
            }
        }
        c.statement = statement;
        SysList b = new SysList();
        Session.parameterInfo(b, statement.getParameterMetaData());
        statement.setMaxRows(maxRows);
        statement.execute();
        c.rows = statement.getResultSet();
        c.pending = c.rows != null && c.rows.next();
        result(b, c);
    }
}
