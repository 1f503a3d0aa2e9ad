package com.selberix.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

abstract class CacheCallableStatement extends CachePreparedStatement implements CallableStatement {

    CacheCallableStatement(CacheConnection connection, int resultSetType, int resultSetConcurrency) throws SQLException {
        super(connection, resultSetType, resultSetConcurrency, null);
    }
}
