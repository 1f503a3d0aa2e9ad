/*
 * Part of the stand-in for the database server, which cannot be had here (see StubServer).
 */
package com.selberix.stub;

import com.selberix.jdbc.SysList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One client connection: reads each request, runs it on HSQLDB and writes the reply.
 */
class Session implements Runnable {

    static final int CHUNK = 32000;

    final StubServer server;
    final Socket socket;
    OutputStream out;
    Connection db;
    final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();
    final Map<String, byte[]> streams = new HashMap<String, byte[]>();

    // the request being answered
    byte[] type = new byte[2];
    int message;
    int cursor;
    boolean more;
    SysList body;

    /** What the server holds for one cursor: its prepared text, the schema changes it has seen, and open results. */
    static class Cursor {
        String sql;
        int schemaChanges;
        int[] literalTypes = new int[0];
        int[] literalLengths = new int[0];
        Statement statement;
        ResultSet rows;
        boolean pending;

        void close() {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                // already gone
            }
            statement = null;
            rows = null;
            pending = false;
        }
    }

    Session(StubServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                byte[] bytes = new byte[littleEndianInt(header, 0)];
                message = littleEndianInt(header, 4);
                cursor = littleEndianInt(header, 8);
                type = new byte[] {header[12], header[13]};
                more = header[14] != 0;
                in.readFully(bytes);
                body = new SysList(bytes);
                try {
                    handle(new String(type, StandardCharsets.US_ASCII));
                } catch (SQLException e) {
                    error(e, null);
                } catch (RuntimeException e) {
                    error(new SQLException(e.toString(), "S1000"), null);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            for (Cursor c : cursors.values()) {
                c.close();
            }
            try {
                if (db != null) {
                    db.close();
                }
            } catch (SQLException e) {
                // nothing more to release
            }
        }
    }

    static int littleEndianInt(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    void handle(String request) throws SQLException, IOException {
        if (db == null && !request.equals("CN")) {
            throw new SQLException("Not logged in", "08003");
        }
        Cursor c;
        switch (request) {
            case "CN":
                connect();
                break;
            case "DQ":
                query(newCursor(), true, false);
                break;
            case "DS":
                query(newCursor(), true, true);
                break;
            case "PQ":
                if ((c = prepared()) != null) {
                    query(c, false, false);
                }
                break;
            case "FD":
                fetch();
                break;
            case "DU":
                update(newCursor(), true);
                break;
            case "PU":
                if ((c = prepared()) != null) {
                    update(c, false);
                }
                break;
            case "EB":
                batch();
                break;
            case "GK":
                generatedKeys();
                break;
            case "DP":
                new Procedures(this).direct();
                break;
            case "PP":
                new Procedures(this).prepare();
                break;
            case "SQ":
                new Procedures(this).query();
                break;
            case "SU":
                new Procedures(this).update();
                break;
            case "MR":
                new Procedures(this).multipleResults();
                break;
            case "GM":
                new Procedures(this).moreResults();
                break;
            case "DD":
                new Procedures(this).dialect();
                break;
            case "SW":
                streamWrite();
                break;
            case "SR":
                streamRead();
                break;
            case "CS":
                c = cursors.remove(cursor);
                if (c != null) {
                    c.close();
                }
                break;
            case "QL":
            case "QM":
            case "QS":
            case "QT":
            case "QC":
            case "QB":
            case "QR":
            case "QX":
            case "QY":
            case "QZ":
            case "QG":
            case "QP":
            case "QU":
            case "QV":
            case "QQ":
            case "QJ":
            case "KF":
            case "KL":
            case "KS":
            case "KR":
            case "KC":
            case "KB":
            case "KY":
            case "KX":
            case "KZ":
            case "KG":
                new ObjectAccess(this).handle(request);
                break;
            default:
                throw new SQLException("Not supported: " + request, "IM001");
        }
    }

    // Replies

    void reply(int status, SysList replyBody) throws IOException {
        SysList frame = new SysList();
        frame.writeHeader(cursor, type, status);
        frame.append(replyBody);
        frame.send(out, message);
    }

    /** An error reply: code, SQLSTATE and message, then whatever more the request's reply carries. */
    void error(SQLException e, SysList rest) throws IOException {
        SysList b = new SysList();
        b.set(e.getErrorCode());
        b.set(e.getSQLState() == null ? "S1000" : e.getSQLState());
        b.set(e.getMessage());
        b.append(rest);
        reply(1, b);
    }

    // Requests

    private void connect() throws SQLException, IOException {
        body.getInt();
        String namespace = body.getString();
        String user = body.getString();
        String password = body.getString();
        if (!server.user.equals(user) || !server.password.equals(password)) {
            throw new SQLException("Access denied for user " + user, "28000");
        }
        db = DriverManager.getConnection("jdbc:hsqldb:mem:" + namespace, "SA", "");
        SysList b = new SysList();
        b.set(45);
        b.set("UTF-8");
        b.set(1);
        b.set(1);
        reply(0, b);
    }

    /** Reads the statement text and the literal types the client sends for a new cursor. */
    Cursor newCursor() throws SQLException {
        Cursor c = new Cursor();
        c.sql = body.getString();
        int n = body.getInt();
        c.literalTypes = new int[n];
        c.literalLengths = new int[n];
        for (int i = 0; i < n; i++) {
            c.literalTypes[i] = body.getInt();
            c.literalLengths[i] = body.getInt();
        }
        open(c);
        return c;
    }

    /** Puts the cursor in the request's place, closing the one it replaces; it has seen the schema changes so far. */
    void open(Cursor c) {
        c.schemaChanges = server.schemaChanges.get();
        Cursor old = cursors.put(cursor, c);
        if (old != null) {
            old.close();
        }
    }

    /** The cursor's prepared statement, or null after answering 404 when the server no longer holds it. */
    Cursor prepared() throws IOException {
        Cursor c = cursors.get(cursor);
        if (c == null || c.schemaChanges != server.schemaChanges.get()) {
            reply(404, null);
            return null;
        }
        return c;
    }

    /** [number of sets, number of parameters, the values set after set]. */
    List<Object[]> readParameters() throws SQLException {
        int sets = body.getInt();
        int n = body.getInt();
        List<Object[]> values = new ArrayList<Object[]>();
        for (int i = 0; i < sets; i++) {
            Object[] set = new Object[n];
            for (int j = 0; j < n; j++) {
                set[j] = body.getObject();
            }
            values.add(set);
        }
        return values;
    }

    /** The cursor's text with each replaced literal's marker cast to the literal's type. */
    static String withCasts(Cursor c, Object[] values) {
        StringBuilder sql = new StringBuilder();
        char quote = 0;
        int marker = 0;
        for (char ch : c.sql.toCharArray()) {
            if (quote == 0 && ch == '?') {
                int type = marker < c.literalTypes.length ? c.literalTypes[marker] : 0;
                Object value = marker < values.length ? values[marker] : null;
                if (type == 0) {
                    sql.append('?');
                } else if (type == Types.VARCHAR) {
                    sql.append("CAST(? AS VARCHAR(").append(Math.max(1, c.literalLengths[marker])).append("))");
                } else if (value instanceof BigDecimal) {
                    BigDecimal number = (BigDecimal) value;
                    int scale = Math.max(0, number.scale());
                    sql.append("CAST(? AS DECIMAL(").append(Math.max(number.precision(), scale + 1)).append(',').append(scale).append("))");
                } else {
                    sql.append("CAST(? AS ").append(JDBCType.valueOf(type).getName()).append(')');
                }
                marker++;
                continue;
            }
            if (quote == 0 && (ch == '\'' || ch == '"')) {
                quote = ch;
            } else if (ch == quote) {
                quote = 0;
            }
            sql.append(ch);
        }
        return sql.toString();
    }

    /** A CLOB or BLOB parameter takes either its value inline or the id of a stream that holds it. */
    void bind(PreparedStatement statement, Object[] values) throws SQLException {
        ParameterMetaData md = statement.getParameterMetaData();
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            int type = md.getParameterType(i + 1);
            if ((type == Types.CLOB || type == Types.BLOB) && streams.containsKey(value)) {
                value = type == Types.CLOB ? new String(streams.get(value), StandardCharsets.UTF_8) : streams.get(value);
            }
            statement.setObject(i + 1, value);
        }
    }

    /** A static (scrollable) query answers only its column and parameter info; its rows come with FETCH_DATA. */
    private void query(Cursor c, boolean direct, boolean scroll) throws SQLException, IOException {
        List<Object[]> sets = readParameters();
        int timeout = body.getInt();
        int maxRows = body.getInt();
        c.close();
        // HSQLDB takes no column after a bare *: it is qualified by the table
        String sql = withCasts(c, sets.get(0)).replaceFirst("(?i)^(\\s*SELECT\\s+)\\*(\\s*,%ID\\s+FROM\\s+)(\\w+|\"[^\"]+\")", "$1$3.*$2$3");
        PreparedStatement statement;
        try {
            statement = db.prepareStatement(sql.replace("%ID", "ID"));
        } catch (SQLException e) {
            // %ID is the table's ID column; a query without one has no row id
            statement = db.prepareStatement(sql.replace(",%ID ", ",CAST(NULL AS INTEGER) AS ID "));
        }
        c.statement = statement;
        bind(statement, sets.get(0));
        statement.setQueryTimeout(timeout);
        statement.setMaxRows(maxRows);
        c.rows = statement.executeQuery();
        c.pending = c.rows.next();
        if (direct) {
            SysList b = new SysList();
            columnInfo(b, c.rows.getMetaData());
            parameterInfo(b, statement.getParameterMetaData());
            reply(scroll && !c.pending ? 100 : 0, b);
        }
        if (!scroll) {
            sendRows(c, 0);
        }
    }

    /** One chunk of rows, flat; status 100 when it holds the last row. */
    void sendRows(Cursor c, int limit) throws SQLException, IOException {
        SysList b = new SysList();
        appendRows(b, c, limit);
        reply(c.pending ? 0 : 100, b);
    }

    void appendRows(SysList b, Cursor c, int limit) throws SQLException {
        int columns = c.rows.getMetaData().getColumnCount();
        for (int n = 0; c.pending && b.getLength() < CHUNK && (limit <= 0 || n < limit); n++) {
            for (int i = 1; i <= columns; i++) {
                b.setParameter(column(c.rows, i));
            }
            c.pending = c.rows.next();
        }
    }

    /** A CLOB or BLOB value goes out as the id of a new stream that holds it. */
    Object column(ResultSet rows, int i) throws SQLException {
        int type = rows.getMetaData().getColumnType(i);
        if (type == Types.CLOB) {
            String text = rows.getString(i);
            return text == null ? null : newStream(text.getBytes(StandardCharsets.UTF_8));
        } else if (type == Types.BLOB) {
            byte[] data = rows.getBytes(i);
            return data == null ? null : newStream(data);
        }
        return rows.getObject(i);
    }

    String newStream(byte[] data) {
        String id = "stream" + (streams.size() + 1);
        streams.put(id, data);
        return id;
    }

    /** [id, "" for a new stream][jdbc type][chunk]: appends the chunk and answers the id. */
    private void streamWrite() throws SQLException, IOException {
        String id = body.getString();
        body.getInt();
        byte[] chunk = body.getByte();
        if (id.isEmpty()) {
            id = newStream(chunk);
        } else {
            byte[] data = streams.get(id);
            byte[] all = Arrays.copyOf(data, data.length + chunk.length);
            System.arraycopy(chunk, 0, all, data.length, chunk.length);
            streams.put(id, all);
        }
        SysList b = new SysList();
        b.set(id);
        reply(0, b);
    }

    /** [id][offset][max length]: the bytes from offset, status 100 with the last; a null element for an unknown id. */
    private void streamRead() throws SQLException, IOException {
        byte[] data = streams.get(body.getString());
        int offset = body.getInt();
        int end = data == null ? 0 : Math.min(data.length, offset + body.getInt());
        SysList b = new SysList();
        b.setParameter(data == null ? null : Arrays.copyOfRange(data, Math.min(offset, end), end));
        reply(data == null || end == data.length ? 100 : 0, b);
    }

    private void fetch() throws SQLException, IOException {
        Cursor c = cursors.get(cursor);
        int fetchSize = body.getInt();
        if (c == null || c.rows == null) {
            reply(100, null);
        } else {
            sendRows(c, fetchSize);
        }
    }

    private void update(Cursor c, boolean direct) throws SQLException, IOException {
        String keys = body.getString();
        body.getInt();
        List<Object[]> sets = readParameters();
        c.close();
        String sql = withCasts(c, sets.get(0)).replace("%ID", "ID");
        PreparedStatement statement;
        if (keys == null) {
            statement = db.prepareStatement(sql);
        } else if (keys.equals("-1")) {
            statement = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        } else if (keys.matches("\\d+")) {
            statement = db.prepareStatement(sql, new int[] {Integer.parseInt(keys)});
        } else {
            statement = db.prepareStatement(sql, new String[] {keys});
        }
        c.statement = statement;
        int[] counts;
        if (sets.size() == 1) {
            bind(statement, sets.get(0));
            counts = new int[] {statement.executeUpdate()};
        } else {
            for (Object[] set : sets) {
                bind(statement, set);
                statement.addBatch();
            }
            try {
                counts = statement.executeBatch();
            } catch (BatchUpdateException e) {
                // the sets that ran keep their counts; the failed set and those after it are not done
                counts = Arrays.copyOf(e.getUpdateCounts(), sets.size());
                Arrays.fill(counts, e.getUpdateCounts().length, sets.size(), Statement.EXECUTE_FAILED);
            }
        }
        schemaChange(c.sql);
        SysList b = new SysList();
        if (direct) {
            parameterInfo(b, statement.getParameterMetaData());
        }
        for (int count : counts) {
            b.set(count);
        }
        reply(0, b);
    }

    /** One count per statement; a failure ends the batch with an error that goes on with the counts and -3. */
    private void batch() throws SQLException, IOException {
        int count = body.getInt();
        body.getInt();
        SysList counts = new SysList();
        for (int i = 0; i < count; i++) {
            String sql = body.getString();
            List<Object[]> sets = readParameters();
            try (PreparedStatement statement = db.prepareStatement(sql)) {
                bind(statement, sets.get(0));
                counts.set(statement.executeUpdate());
                schemaChange(sql);
            } catch (SQLException e) {
                counts.set(Statement.EXECUTE_FAILED);
                error(e, counts);
                return;
            }
        }
        reply(0, counts);
    }

    /** A schema change: every cursor prepared before it, on any connection, answers 404 and the client prepares again. */
    void schemaChange(String sql) {
        if (sql.trim().toUpperCase().matches("(CREATE|ALTER|DROP)\\b[\\s\\S]*")) {
            server.schemaChanges.incrementAndGet();
        }
    }

    /** The keys of the cursor's last update: status 100, column info and rows, or an empty body. */
    private void generatedKeys() throws SQLException, IOException {
        Cursor c = cursors.get(cursor);
        SysList b = new SysList();
        if (c != null && c.statement != null) {
            Cursor keys = new Cursor();
            keys.rows = c.statement.getGeneratedKeys();
            keys.pending = keys.rows.next();
            columnInfo(b, keys.rows.getMetaData());
            appendRows(b, keys, 0);
        }
        reply(100, b);
    }

    // Metadata

    /** The client maps 9, 10 and 11 back to DATE, TIME and TIMESTAMP. */
    static int wireType(int type) {
        switch (type) {
            case Types.DATE:
                return 9;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return 10;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 11;
            case Types.CLOB:
                return Types.LONGVARCHAR;
            case Types.BLOB:
                return Types.LONGVARBINARY;
            default:
                return type;
        }
    }

    static void columnInfo(SysList b, ResultSetMetaData md) throws SQLException {
        int n = md.getColumnCount();
        b.set(n);
        for (int i = 1; i <= n; i++) {
            b.set(md.getColumnName(i));
            b.set(wireType(md.getColumnType(i)));
            b.set(md.getPrecision(i));
            b.set(md.getScale(i));
            b.set(md.isNullable(i));
            b.set(md.getColumnLabel(i));
            b.set(md.getTableName(i));
            b.set(md.getSchemaName(i));
            b.set(md.getCatalogName(i));
            char[] flags = new char[12];
            flags[0] = md.isAutoIncrement(i) ? '\u0001' : 0;
            flags[1] = md.isCaseSensitive(i) ? '\u0001' : 0;
            flags[2] = md.isCurrency(i) ? '\u0001' : 0;
            flags[3] = md.isReadOnly(i) ? '\u0001' : 0;
            flags[11] = "ID".equalsIgnoreCase(md.getColumnName(i)) && !md.getTableName(i).isEmpty() ? '\u0001' : 0;
            b.set(new String(flags));
        }
    }

    static void parameterInfo(SysList b, ParameterMetaData md) throws SQLException {
        int n = md.getParameterCount();
        b.set(n);
        for (int i = 1; i <= n; i++) {
            b.set(wireType(md.getParameterType(i)));
            b.set(md.getPrecision(i));
            b.set(md.getScale(i));
            b.set(md.isNullable(i));
        }
    }
}
