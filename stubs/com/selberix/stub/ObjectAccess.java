/*
 * Part of the stand-in for the database server, which cannot be had here (see StubServer).
 */
package com.selberix.stub;

import com.selberix.jdbc.SysList;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Object access (QuickStatement): rows of a table by row id (its ID column), primary key, UNIQUE
 * constraint or parent, on the table conventions the README gives.
 */
class ObjectAccess {

    /** An undefined element (UNCHANGED_OBJECT): the column is left as it is. */
    private static final Object UNCHANGED = new Object();
    private static final List<String> ID = Collections.singletonList("ID");
    /** The ids created so far by a chunked bulk create; the session's thread serves one connection. */
    private static final ThreadLocal<List<Object>> transfer = ThreadLocal.withInitial(ArrayList::new);

    private final Session session;
    private final SysList body;
    private String schemaName;
    private String intName;
    private String table;
    private final List<String> columns = new ArrayList<String>();
    // the rows a request addresses: these columns equal these values
    private List<String> keyColumns;
    private List<Object> key;

    ObjectAccess(Session session) {
        this.session = session;
        this.body = session.body;
    }

    void handle(String request) throws SQLException, IOException {
        SysList b = new SysList();
        int status = 0;
        if (request.equals("QJ")) {
            flush(b);
        } else if (request.equals("QQ")) {
            int queryType = body.getInt();
            open(body.getString(), body.getString());
            List<Object[]> ids = select("SELECT ID FROM " + table + " ORDER BY ID", Collections.emptyList());
            if (queryType == 1) {
                b.set(ids.size());
            } else {
                for (Object[] row : ids) {
                    b.setParameter(row[0]);
                }
            }
        } else {
            String first = body.getString();
            String second = body.getString();
            // bulkSaveByPK and loadChildTableByPk send the table name before the schema name
            if (request.equals("KB") || request.equals("KZ")) {
                open(second, first);
            } else {
                open(first, second);
            }
            status = run(request, b);
        }
        session.reply(status, b);
    }

    /** The JPA entries, each laid out as its request, in one transaction: one int each. */
    private void flush(SysList b) throws SQLException {
        boolean autoCommit = session.db.getAutoCommit();
        session.db.setAutoCommit(false);
        try {
            while (!body.isEnd()) {
                String code = body.getString();
                open(body.getString(), body.getString());
                int status = run(code, b);
                if (code.equals("QS")) {
                    b.set(status == 0 ? 1 : 0);
                }
            }
        } catch (SQLException | RuntimeException e) {
            if (autoCommit) {
                session.db.rollback();
            }
            throw e;
        } finally {
            // turning auto-commit back on commits; inside the client's own transaction nothing ends here
            session.db.setAutoCommit(autoCommit);
        }
    }

    /** Runs one request on the open table, its names already read; answers the reply's status. */
    private int run(String request, SysList b) throws SQLException {
        boolean byPk = request.charAt(0) == 'K';
        List<Object> values;
        int n;
        switch (request) {
            case "QL":
            case "KL":
                readKey(byPk);
                body.getInt();
                return find(b, fields(0));
            case "QM":
                keyColumns = ID;
                for (Object id : values(body.getList(), -1)) {
                    key = Collections.singletonList(id);
                    SysList row = new SysList();
                    if (find(row, fields(0)) == 100) {
                        b.setNull();
                    } else {
                        b.set(row);
                    }
                }
                return 0;
            case "QS":
            case "KS":
                readKey(byPk);
                body.getInt();
                return found(store(values(body, body.getInt())), byPk);
            case "QT":
                body.getInt();
                n = body.getInt();
                keyColumns = ID;
                for (int i = 0; i < n; i++) {
                    SysList row = body.getList();
                    key = Collections.singletonList(row.getObject());
                    b.set(store(values(row, -1)));
                }
                return 0;
            case "QC":
            case "KC":
                body.getInt();
                int id = insert(fields(0), values(body, body.getInt()));
                keyColumns = ID;
                key = Collections.singletonList(id);
                return find(b, byPk ? constraint(null) : ID);
            case "QB":
                body.getInt();
                n = body.getInt();
                List<Object> ids = transfer.get();
                try {
                    for (int i = 0; i < n; i++) {
                        ids.add(insert(fields(0), values(body.getList(), -1)));
                    }
                } catch (SQLException | RuntimeException e) {
                    // a failed transfer leaves no ids for the next one
                    ids.clear();
                    throw e;
                }
                if (!session.more) {
                    for (Object o : ids) {
                        b.setParameter(o);
                    }
                    ids.clear();
                }
                return 0;
            case "KB":
                // an upsert by primary key, answering each row's id
                body.getInt();
                n = body.getInt();
                List<String> pk = constraint(null);
                for (int i = 0; i < n; i++) {
                    values = values(body.getList(), -1);
                    keyColumns = pk;
                    key = new ArrayList<Object>();
                    for (String column : pk) {
                        key.add(values.get(fields(0).indexOf(column)));
                    }
                    if (store(values) > 0) {
                        find(b, ID);
                    } else {
                        b.set(insert(fields(0), values));
                    }
                }
                return 0;
            case "QR":
            case "KR":
                readKey(byPk);
                body.getInt();
                return found(update("DELETE FROM " + table + where(), key), byPk);
            case "QX":
            case "KX":
                readParent(byPk);
                body.getInt();
                values = values(body, body.getInt());
                values.add(0, key.get(0));
                List<String> names = fields(1);
                names.add(0, columns.get(0));
                b.set(insert(names, values));
                return 0;
            case "QY":
            case "KY":
                readParent(byPk);
                body.getInt();
                update("DELETE FROM " + table + where(), key);
                return 0;
            case "QZ":
            case "KZ":
                readParent(byPk);
                body.getInt();
                children(b, columns.subList(1, columns.size()));
                return 0;
            case "QG":
            case "KG":
                readParent(byPk);
                body.getInt();
                List<String> pkAndId = constraint(null);
                pkAndId.add("ID");
                children(b, pkAndId);
                return 0;
            case "QP":
                readKey(false);
                return find(b, constraint(null));
            case "KF":
                readKey(true);
                return find(b, ID);
            case "QU":
            case "QV":
                keyColumns = constraint(body.getString());
                key = values(body.getList(), -1);
                return find(b, request.equals("QU") ? ID : constraint(null));
            default:
                throw new SQLException("Not supported: " + request, "IM001");
        }
    }

    // The table and the rows addressed

    private void open(String schemaName, String intName) throws SQLException {
        this.schemaName = schemaName;
        this.intName = intName;
        table = quote(schemaName) + "." + quote(intName);
        columns.clear();
        try (PreparedStatement st = session.db.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = st.executeQuery().getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnName(i));
            }
        }
    }

    /** The row id, or the primary key values in a list. */
    private void readKey(boolean byPk) throws SQLException {
        keyColumns = byPk ? constraint(null) : ID;
        key = byPk ? values(body.getList(), -1) : Collections.singletonList(body.getObject());
    }

    /** A child table's rows: its first column holds the parent's row id, or its primary key value. */
    private void readParent(boolean byPk) throws SQLException {
        keyColumns = columns.subList(0, 1);
        key = Collections.singletonList(byPk ? body.getList().getObject() : body.getObject());
    }

    /** The columns of the primary key (name null) or of the named constraint, in key order. */
    private List<String> constraint(String name) throws SQLException {
        List<String> names = new ArrayList<String>();
        for (Object[] row : select("SELECT k.COLUMN_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
                + " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS c ON c.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA"
                + " AND c.CONSTRAINT_NAME = k.CONSTRAINT_NAME WHERE k.TABLE_SCHEMA = ? AND k.TABLE_NAME = ?"
                + " AND (c.CONSTRAINT_NAME = ? OR c.CONSTRAINT_TYPE = ?) ORDER BY k.ORDINAL_POSITION",
                Arrays.asList(schemaName, intName, name, name == null ? "PRIMARY KEY" : null))) {
            names.add((String) row[0]);
        }
        return names;
    }

    /** The columns from the given position on, ID left out: the fields a row's values fill. */
    private List<String> fields(int from) {
        List<String> names = new ArrayList<String>(columns.subList(from, columns.size()));
        names.remove("ID");
        return names;
    }

    private String where() {
        return " WHERE " + names(keyColumns, " = ?", " AND ");
    }

    // Reading and writing rows

    /** The addressed row's columns as elements; 100 when there is no such row. */
    private int find(SysList b, List<String> what) throws SQLException {
        List<Object[]> rows = select("SELECT " + names(what, "", ", ") + " FROM " + table + where(), key);
        if (rows.isEmpty()) {
            return 100;
        }
        for (Object o : rows.get(0)) {
            write(b, o);
        }
        return 0;
    }

    /** One list element per addressed row, in ID order. */
    private void children(SysList b, List<String> what) throws SQLException {
        for (Object[] row : select("SELECT " + names(what, "", ", ") + " FROM " + table + where() + " ORDER BY ID", key)) {
            SysList element = new SysList();
            for (Object o : row) {
                write(element, o);
            }
            b.set(element);
        }
    }

    /** Sets the addressed rows' fields to the values, unchanged ones aside; answers the count. */
    private int store(List<Object> values) throws SQLException {
        List<String> names = new ArrayList<String>();
        List<Object> given = new ArrayList<Object>();
        defined(fields(0), values, names, given);
        given.addAll(key);
        return update("UPDATE " + table + " SET " + (names.isEmpty() ? "ID = ID" : names(names, " = ?", ", ")) + where(), given);
    }

    /** Inserts a row with the next row id; answers that id. */
    private int insert(List<String> fields, List<Object> values) throws SQLException {
        int id = ((Number) select("SELECT COALESCE(MAX(ID), 0) + 1 FROM " + table, Collections.emptyList()).get(0)[0]).intValue();
        List<String> names = new ArrayList<String>(ID);
        List<Object> given = new ArrayList<Object>(Collections.singletonList(id));
        defined(fields, values, names, given);
        update("INSERT INTO " + table + " (" + names(names, "", ", ") + ") VALUES ("
                + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", given);
        return id;
    }

    private static void defined(List<String> fields, List<Object> values, List<String> names, List<Object> given) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != UNCHANGED) {
                names.add(fields.get(i));
                given.add(values.get(i));
            }
        }
    }

    /** n values (-1: to the end of the list); a nested list becomes a Java list, kept in an OTHER column. */
    private static List<Object> values(SysList list, int n) throws SQLException {
        List<Object> values = new ArrayList<Object>();
        while (n < 0 ? !list.isEnd() : values.size() < n) {
            if (list.isUndefined()) {
                list.next();
                values.add(UNCHANGED);
            } else {
                Object o = list.getObject();
                values.add(o instanceof SysList ? values((SysList) o, -1) : o);
            }
        }
        return values;
    }

    private static void write(SysList b, Object o) throws SQLException {
        if (o instanceof List) {
            SysList list = new SysList();
            for (Object element : (List<?>) o) {
                write(list, element);
            }
            b.set(list);
        } else {
            b.setParameter(o);
        }
    }

    /** 0 when rows were changed; else 100, or a missing-row error for a ByPk call, which accepts no 100. */
    private static int found(int count, boolean byPk) throws SQLException {
        if (count == 0 && byPk) {
            throw new SQLException("Row not found");
        }
        return count == 0 ? 100 : 0;
    }

    // SQL

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String names(List<String> names, String suffix, String separator) {
        return names.stream().map(name -> quote(name) + suffix).collect(Collectors.joining(separator));
    }

    private List<Object[]> select(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement st = session.db.prepareStatement(sql)) {
            session.bind(st, values.toArray());
            ResultSet rs = st.executeQuery();
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = session.column(rs, i + 1);
                    if (row[i] == null && rs.getMetaData().getColumnType(i + 1) == Types.OTHER) {
                        // a collection column that holds nothing goes out as an empty list
                        row[i] = Collections.emptyList();
                    }
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private int update(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement st = session.db.prepareStatement(sql)) {
            session.bind(st, values.toArray());
            return st.executeUpdate();
        }
    }
}
