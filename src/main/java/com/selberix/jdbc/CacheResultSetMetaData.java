package com.selberix.jdbc;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a result set, through its statement's column helpers.
 */
class CacheResultSetMetaData extends CacheWrapper implements ResultSetMetaData {

    private final CacheStatement statement;
    private final int columnCount;

    CacheResultSetMetaData(CacheStatement statement, int columnCount) {
        this.statement = statement;
        this.columnCount = columnCount;
    }

    private int check(int column) throws SQLException {
        if (column < 1 || column > columnCount) {
            throw new SQLException("Invalid column index: " + column, "S1002");
        }
        return column;
    }

    public int getColumnCount() throws SQLException {
        return columnCount;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return statement.isAutoIncrement(check(column));
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return statement.isCaseSensitive(check(column));
    }

    public boolean isSearchable(int column) throws SQLException {
        check(column);
        return true;
    }

    public boolean isCurrency(int column) throws SQLException {
        return statement.isCurrency(check(column));
    }

    public int isNullable(int column) throws SQLException {
        return statement.getColumnNullable(check(column));
    }

    public boolean isSigned(int column) throws SQLException {
        return isSignedType(getColumnType(column));
    }

    static boolean isSignedType(int type) {
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return statement.getColumnPrecision(check(column));
    }

    public String getColumnLabel(int column) throws SQLException {
        return statement.getColumnLabel(check(column));
    }

    public String getColumnName(int column) throws SQLException {
        return statement.getColumnName(check(column));
    }

    public String getSchemaName(int column) throws SQLException {
        return statement.getColumnSchemaName(check(column));
    }

    public int getPrecision(int column) throws SQLException {
        return statement.getColumnPrecision(check(column));
    }

    public int getScale(int column) throws SQLException {
        return statement.getColumnScale(check(column));
    }

    public String getTableName(int column) throws SQLException {
        return statement.getColumnTableName(check(column));
    }

    public String getCatalogName(int column) throws SQLException {
        return statement.getColumnCatalogName(check(column));
    }

    public int getColumnType(int column) throws SQLException {
        return statement.getColumnType(check(column));
    }

    public String getColumnTypeName(int column) throws SQLException {
        return typeName(getColumnType(column));
    }

    static String typeName(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    public boolean isReadOnly(int column) throws SQLException {
        return statement.isReadOnly(check(column));
    }

    public boolean isWritable(int column) throws SQLException {
        return !isReadOnly(column);
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        check(column);
        return false;
    }

    public String getColumnClassName(int column) throws SQLException {
        return className(getColumnType(column));
    }

    static String className(int type) {
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return "java.lang.String";
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "java.lang.Integer";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.BIT:
            case Types.BOOLEAN:
                return "java.lang.Boolean";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "java.math.BigDecimal";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "[B";
            case Types.DATE:
                return "java.sql.Date";
            case Types.TIME:
                return "java.sql.Time";
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            default:
                return "java.lang.Object";
        }
    }
}
