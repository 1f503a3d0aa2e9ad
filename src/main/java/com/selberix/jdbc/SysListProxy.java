package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writers of collections into a SysList, the mirrors of QuickStatement's readers.
 */
class SysListProxy {

    static void clearList(SysList list) {
        list.clearList();
    }

    static void setListOfDatatypes(SysList wire, ArrayList list) throws SQLException {
        throw CacheWrapper.notSupported();
    }

    static void setMapOfDatatypes(SysList wire, HashMap map) throws SQLException {
        throw CacheWrapper.notSupported();
    }

    static void setListOfReferences(SysList wire, ArrayList list) throws SQLException {
        throw CacheWrapper.notSupported();
    }

    static void setMapOfReferences(SysList wire, HashMap map) throws SQLException {
        throw CacheWrapper.notSupported();
    }
}
