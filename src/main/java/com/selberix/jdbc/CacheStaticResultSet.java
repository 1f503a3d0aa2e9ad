package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The scrollable (TYPE_SCROLL_INSENSITIVE) result set.
 */
class CacheStaticResultSet extends CacheResultSet {

    final ArrayList<Object[]> rows = new ArrayList<Object[]>();
    final int type;

    CacheStaticResultSet(CacheStatement statement) throws SQLException {
        super(statement);
        this.type = statement.resultSetType;
        // the statement's server cursor is handed to the next statement: take every row now
        while (fetch()) {
            rows.add(readRow());
        }
    }

    /** Goes to a position: 0 before the first row, rows.size() + 1 after the last; true on a row. */
    boolean move(int position) throws SQLException {
        checkOpen();
        rowNumber = Math.max(0, Math.min(position, rows.size() + 1));
        row = rowNumber >= 1 && rowNumber <= rows.size() ? rows.get(rowNumber - 1) : null;
        return row != null;
    }

    boolean scroll(int position) throws SQLException {
        if (type == TYPE_FORWARD_ONLY) {
            throw forwardOnly();
        }
        return move(position);
    }

    public boolean next() throws SQLException {
        return move(rowNumber + 1);
    }

    public boolean previous() throws SQLException {
        return scroll(rowNumber - 1);
    }

    public boolean first() throws SQLException {
        return scroll(1);
    }

    public boolean last() throws SQLException {
        return scroll(rows.size());
    }

    public void beforeFirst() throws SQLException {
        scroll(0);
    }

    public void afterLast() throws SQLException {
        scroll(rows.size() + 1);
    }

    public boolean absolute(int position) throws SQLException {
        return scroll(position < 0 ? rows.size() + 1 + position : position);
    }

    public boolean relative(int count) throws SQLException {
        return scroll(rowNumber + count);
    }

    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        return rowNumber == 0 && !rows.isEmpty();
    }

    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return rowNumber > rows.size() && !rows.isEmpty();
    }

    public boolean isLast() throws SQLException {
        checkOpen();
        return row != null && rowNumber == rows.size();
    }

    public int getType() throws SQLException {
        return type;
    }
}
