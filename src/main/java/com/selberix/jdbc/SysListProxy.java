/*
 * Encodes Java lists and maps as nested SysList structures and appends them to a wire SysList, one
 * layout per kind of collection. Each nested list is made by newList, so it carries the wire's
 * connectionInfo. Every method builds the whole items list first and then appends it to the wire
 * with a single set call, so each collection becomes exactly one element of the wire. An empty
 * collection still appends an empty items list.
 */
package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writers of collections into a SysList, the mirrors of QuickStatement's readers.
 */
class SysListProxy {

    static void clearList(SysList list) {
        list.clearList();
    }

    /** Read back by getArrayList: the values, one element each. */
    static void setListOfDatatypes(SysList wire, ArrayList list) throws SQLException {
        SysList items = newList(wire);
        for (Object o : list) {
            items.setParameter(o);
        }
        wire.set(items);
    }

    /** Read back by getHashMap: one [key, value] list per entry. */
    static void setMapOfDatatypes(SysList wire, HashMap map) throws SQLException {
        SysList items = newList(wire);
        // Entries come from the raw entry set in HashMap iteration order, so a reader must not
        // rely on the order of the pairs.
        for (Object o : map.entrySet()) {
            SysList item = newList(wire);
            item.setParameter(((Map.Entry) o).getKey());
            item.setParameter(((Map.Entry) o).getValue());
            items.set(item);
        }
        wire.set(items);
    }

    /** Read back by getListOfReferences: one [value] list per element. */
    static void setListOfReferences(SysList wire, ArrayList list) throws SQLException {
        SysList items = newList(wire);
        for (Object o : list) {
            SysList item = newList(wire);
            item.setParameter(o);
            items.set(item);
        }
        wire.set(items);
    }

    /** Read back by getArrayOfReferences: one [key, [value]] list per entry. */
    static void setMapOfReferences(SysList wire, HashMap map) throws SQLException {
        SysList items = newList(wire);
        for (Object o : map.entrySet()) {
            SysList item = newList(wire);
            item.setParameter(((Map.Entry) o).getKey());
            // The value is wrapped in its own one-element list, so {"k": 7} is written as [["k",
            // [7]]].
            SysList value = newList(wire);
            value.setParameter(((Map.Entry) o).getValue());
            item.set(value);
            items.set(item);
        }
        wire.set(items);
    }

    /**
     * The new list shares the wire's connectionInfo field, so nested lists encode values with the
     * same connection settings as the outer one.
     */
    private static SysList newList(SysList wire) {
        SysList list = new SysList();
        list.setConnectionInfo(wire.connectionInfo);
        return list;
    }
}
