package com.selberix.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * The CONCUR_UPDATABLE result set. A query's last column is the row id %ID, which the caller does not see;
 * changes go as new statements to the table the column info names, keyed by that row id.
 */
class CacheUpdatableResultSet extends CacheStaticResultSet {

    final TreeMap<Integer, Object> changes = new TreeMap<Integer, Object>();
    final HashSet<Object[]> updated = new HashSet<Object[]>();
    final HashSet<Object[]> deleted = new HashSet<Object[]>();
    boolean onInsertRow = false;

    CacheUpdatableResultSet(CacheStatement statement) throws SQLException {
        super(statement);
        // the preparser adds %ID only where the rows are one table's rows
        if (statement.statementType == CacheStatement.QUERY && statement.sqlText.contains(",%ID ")) {
            CacheStatement.Column id = columns.get(columns.size() - 1);
            columns = new ArrayList<CacheStatement.Column>(columns.subList(0, columns.size() - 1));
            for (CacheStatement.Column column : columns) {
                if (!id.isRowId || !id.tableName.equals(column.tableName) || !id.schema.equals(column.schema)) {
                    return;
                }
            }
            statement.updatableRSTableName = quote(id.schema) + "." + quote(id.tableName);
            statement.updatableRSColumnNames = new String[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                statement.updatableRSColumnNames[i] = quote(columns.get(i).name);
            }
        }
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    String table() throws SQLException {
        checkOpen();
        if (statement.updatableRSTableName == null) {
            throw readOnly();
        }
        return statement.updatableRSTableName;
    }

    /** The current row's id; there is none on the insert row. */
    Object id() throws SQLException {
        table();
        if (row == null) {
            throw new SQLException("No current row", "24000");
        }
        return row[columns.size()];
    }

    /** A new statement on the connection with the values bound as its parameters. */
    PreparedStatement prepare(String sql, Collection<Object> values) throws SQLException {
        PreparedStatement prepared = statement.connection.prepareStatement(sql);
        int i = 1;
        for (Object value : values) {
            prepared.setObject(i++, value);
        }
        return prepared;
    }

    String names(Collection<Integer> columnNumbers, String after) {
        StringBuilder names = new StringBuilder();
        for (int column : columnNumbers) {
            names.append(names.length() == 0 ? "" : ", ").append(statement.updatableRSColumnNames[column - 1]).append(after);
        }
        return names.toString();
    }

    void update(int column, Object value) throws SQLException {
        table();
        if (column < 1 || column > columns.size()) {
            throw new SQLException("Invalid column index: " + column, "S1002");
        }
        changes.put(column, value);
    }

    public void updateRow() throws SQLException {
        Object id = id();
        if (changes.isEmpty()) {
            return;
        }
        ArrayList<Object> values = new ArrayList<Object>(changes.values());
        values.add(id);
        try (PreparedStatement prepared = prepare("UPDATE " + table() + " SET " + names(changes.keySet(), " = ?") + " WHERE %ID = ?", values)) {
            prepared.executeUpdate();
        }
        for (int column : changes.keySet()) {
            row[column - 1] = changes.get(column);
        }
        updated.add(row);
        changes.clear();
    }

    public void deleteRow() throws SQLException {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(id());
        try (PreparedStatement prepared = prepare("DELETE FROM " + table() + " WHERE %ID = ?", values)) {
            prepared.executeUpdate();
        }
        deleted.add(row);
    }

    public void refreshRow() throws SQLException {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(id());
        try (PreparedStatement prepared = prepare("SELECT " + String.join(", ", statement.updatableRSColumnNames) + " FROM " + table() + " WHERE %ID = ?", values)) {
            ResultSet fresh = prepared.executeQuery();
            if (fresh.next()) {
                for (int i = 1; i <= columns.size(); i++) {
                    row[i - 1] = fresh.getObject(i);
                }
            }
        }
        changes.clear();
    }

    public void moveToInsertRow() throws SQLException {
        table();
        onInsertRow = true;
        row = null;
        changes.clear();
    }

    public void insertRow() throws SQLException {
        if (!onInsertRow) {
            throw new SQLException("Not on the insert row", "24000");
        }
        String markers = String.join(", ", Collections.nCopies(changes.size(), "?"));
        try (PreparedStatement prepared = prepare("INSERT INTO " + table() + " (" + names(changes.keySet(), "") + ") VALUES (" + markers + ")", changes.values())) {
            prepared.executeUpdate();
        }
        changes.clear();
    }

    /** Any move of the cursor leaves the insert row and drops its values. */
    boolean move(int position) throws SQLException {
        if (onInsertRow) {
            onInsertRow = false;
            changes.clear();
        }
        return super.move(position);
    }

    public void moveToCurrentRow() throws SQLException {
        table();
        if (onInsertRow) {
            move(rowNumber);
        }
    }

    public void cancelRowUpdates() throws SQLException {
        table();
        changes.clear();
    }

    public boolean rowUpdated() throws SQLException {
        return updated.contains(row);
    }

    public boolean rowDeleted() throws SQLException {
        return deleted.contains(row);
    }

    public int getConcurrency() throws SQLException {
        return statement.updatableRSTableName == null ? CONCUR_READ_ONLY : CONCUR_UPDATABLE;
    }
}
