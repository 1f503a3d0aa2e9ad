package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * The scrollable (TYPE_SCROLL_INSENSITIVE) result set.
 */
class CacheStaticResultSet extends CacheResultSet {

    CacheStaticResultSet(CacheStatement statement) throws SQLException {
        super(statement);
    }
}
