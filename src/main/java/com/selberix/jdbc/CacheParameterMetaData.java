/*
 * Answers ParameterMetaData for a CachePreparedStatement by turning each 1-based parameter number
 * into an index in statement.parameters with getAbsoluteParameterIndex, then reading nullability,
 * precision and scale from that entry. Type, signedness, type name and class name all come from
 * getParameterTypeAbsolute, mapped through the static helpers of CacheResultSetMetaData.
 */
package com.selberix.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The parameters of a prepared statement, through its parameter helpers; their types are known once a
 * run has had them described by the server.
 */
class CacheParameterMetaData extends CacheWrapper implements ParameterMetaData {

    private final CachePreparedStatement statement;

    CacheParameterMetaData(CachePreparedStatement statement) {
        this.statement = statement;
    }

    private CacheStatement.Parameter parameter(int param) throws SQLException {
        return statement.parameters.get(statement.getAbsoluteParameterIndex(param));
    }

    public int getParameterCount() throws SQLException {
        int count = 0;
        // An ignored return value occupies the first entry, and REPLACED_LITERAL entries are not
        // counted: four entries, the first an ignored return value and one a replaced literal,
        // give 2.
        for (int i = statement.hasReturnValue == CacheStatement.IGNORE_RETURN_VALUE ? 1 : 0; i < statement.parameters.size(); i++) {
            if (statement.getParameterMode(i) != CacheStatement.Parameter.REPLACED_LITERAL) {
                count++;
            }
        }
        return count;
    }

    public int isNullable(int param) throws SQLException {
        return parameter(param).nullable;
    }

    public boolean isSigned(int param) throws SQLException {
        return CacheResultSetMetaData.isSignedType(getParameterType(param));
    }

    public int getPrecision(int param) throws SQLException {
        return parameter(param).precision;
    }

    public int getScale(int param) throws SQLException {
        return parameter(param).scale;
    }

    public int getParameterType(int param) throws SQLException {
        return statement.getParameterTypeAbsolute(param);
    }

    public String getParameterTypeName(int param) throws SQLException {
        return CacheResultSetMetaData.typeName(getParameterType(param));
    }

    public String getParameterClassName(int param) throws SQLException {
        return CacheResultSetMetaData.className(getParameterType(param));
    }

    public int getParameterMode(int param) throws SQLException {
        int index = statement.getAbsoluteParameterIndex(param);
        // Anything that is not an out parameter is IN; among out parameters only OUTPUT mode is
        // OUT, the rest IN/OUT.
        if (!statement.isOutParameter(index)) {
            return parameterModeIn;
        }
        return statement.getParameterMode(index) == CacheStatement.Parameter.OUTPUT ? parameterModeOut : parameterModeInOut;
    }
}
