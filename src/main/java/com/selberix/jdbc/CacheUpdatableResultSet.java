package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * The CONCUR_UPDATABLE result set.
 */
class CacheUpdatableResultSet extends CacheStaticResultSet {

    CacheUpdatableResultSet(CacheStatement statement) throws SQLException {
        super(statement);
    }
}
