/*
 * Sends single-row and bulk object operations to the server over one CacheConnection and turns the
 * replies into Java values. Each request method takes the statement's monitor and then the
 * connection's messageCount lock. It writes a header with this statement's cursor number and an
 * operation code into the connection's shared outMessage wire, appends names and parameters,
 * sends, and reads the reply header from inMessage. A reply of 100 becomes null, an empty
 * collection or a "Row not found" exception, depending on the method. Static getX helpers cast
 * reply objects to SysList and read typed values in turn, and getObject picks the reader from a
 * java.sql.Types code. Batch and BulkStream send large inserts as chunks, and the jpa* methods
 * append records between startJPAFlush and sendJPAFlush.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Bound to one connection and one cursor number; every request an instance sends carries that
 * number, so replies and uploaded streams are tied to it.
 */
public class QuickStatement {

/**
 * Put this sentinel in a parameter Vector to send an undefined value for that position;
 * writeParameters tests by identity, so only this exact instance is treated that way.
 */
public static final Unchanged UNCHANGED_OBJECT = new Unchanged();

/**
 * Shared with every other statement on the same connection: its outMessage and inMessage buffers
 * and its messageCount lock are used by all of them.
 */
private CacheConnection connection;
/**
 * Set once in the constructor and written into every header; it is also passed to stream readers
 * and uploads so the server can match them to this statement.
 */
private int cursorNumber;

QuickStatement(CacheConnection conn) throws SQLException {
    connection = conn;
    // Pre-increment takes the next value of the connection-wide counter: with the counter at 4,
    // this statement gets 5 and the counter is left at 5, so successive statements get successive
    // numbers.
    cursorNumber = ++connection.nextServerCursorNumber;
}

/**
 * Wrappers mark a parameter for special handling: stream and reader wrappers are uploaded by
 * writeStreamParameters before a request, and reference wrappers are expanded by writeParameters.
 */
public final Wrapper wrapBinaryStream(InputStream s) {
    return new Wrapper(s, Wrapper.BINARY_STREAM);
}

public final Wrapper wrapCharacterStream(InputStream s) {
    return new Wrapper(s, Wrapper.CHARACTER_STREAM);
}

public final Wrapper wrapReader(Reader r) {
    return new Wrapper(r, Wrapper.READER);
}

/**
 * The map is later written by SysListProxy.setMapOfReferences instead of as a map of plain values.
 */
public final Wrapper wrapHashMapOfReferences(HashMap map) {
    return new Wrapper(map, Wrapper.MAP_OF_REFERENCES);
}

/**
 * The list is later written by SysListProxy.setListOfReferences instead of as a list of plain
 * values.
 */
public final Wrapper wrapArrayListOfReferences(ArrayList list) {
    return new Wrapper(list, Wrapper.ARRAY_OF_REFERENCES);
}

/**
 * Fetches one object by id; returns null when the server answers 100, otherwise whatever getWire
 * yields for the reply. result_type is only sent to the server and is not used to decode anything
 * here.
 */
public synchronized Object load(String schemaName, String intName, Object oid, int result_type) throws SQLException {
   // The lock is held from writing the header until the reply header is read, so no other request
   // that takes the same lock can write into outMessage or read inMessage in between.
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.setParameter(oid);
      connection.outMessage.wire.set(result_type);

      // The send is tagged with the connection's current message count, and the reply header is
      // then read for this cursor.
      connection.outMessage.send(connection.messageCount.getCount());
      // a reply of 100 means that no row was found
      int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (resultType == 100) {
         return null;
      }
      return connection.inMessage.wire.getWire();
   }
}

/**
 * oids must be a SysList or the cast throws ClassCastException; it goes on the wire with set, as
 * one value, where the store and create overloads use append.
 */
public synchronized Object bulkLoad(String schemaName, String intName, Object oids, int resultType) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_LOAD);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.set((SysList)oids);
        connection.outMessage.wire.set(resultType);

        connection.outMessage.send(connection.messageCount.getCount());
        int replyType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (replyType == 100) {
            return null;
        }
        return connection.inMessage.wire.getWire();
    }
}

/**
 * Writes changed values for an existing object; a missing row is reported as an SQLException
 * rather than a return value.
 */
public synchronized void store(String schemaName, String intName, Object oid, Vector<Object> parms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      // Must come before writeHeader: stream and reader wrappers in parms are replaced in place by
      // the upload results, so the caller's Vector is changed by this call.
      writeStreamParameters(parms);
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.setParameter(oid);
      connection.outMessage.wire.set(balanced);
      // Writes the element count, then one value per element; see writeParameters for how
      // sentinels, collections and wrappers are encoded.
      writeParameters(parms);

      connection.outMessage.send(connection.messageCount.getCount());
      int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (resultType == 100) {
         throw new SQLException("Row not found");
      }
   }
}

/**
 * balancedParms must already be an encoded SysList; no stream upload step runs here, and its items
 * are appended straight after the balanced flag.
 */
public synchronized void store(String schemaName, String intName, Object oid, Object balancedParms, int balanced) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.setParameter(oid);
        connection.outMessage.wire.set(balanced);
        connection.outMessage.wire.append((SysList)balancedParms);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            throw new SQLException("Row not found");
        }
    }
}

/**
 * Unlike load, the reply code is not compared with 100; the inMessage wire object is returned for
 * the caller to decode.
 */
public synchronized Object bulkStore(String schemaName, String intName, Object oids, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_STORE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set(balanced);
      connection.outMessage.wire.append((SysList) oids);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      return connection.inMessage.wire;
   }
}

/**
 * Argument order and wire order are intName then schemaName, the reverse of most methods here, so
 * callers must pass them in that order.
 */
public synchronized Object bulkSaveByPK(String intName, String schemaName, Object pks, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_SAVE_BY_PK);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(balanced);
      connection.outMessage.wire.append((SysList) pks);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      return connection.inMessage.wire;
   }
}

/**
 * Creates an object from parms and returns its new id, read from the reply with getObject using
 * resultType; the reply code is not checked for 100.
 */
public synchronized Object create(String schemaName, String intName, int resultType, Vector<Object> parms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      writeStreamParameters(parms);
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set(balanced);
      writeParameters(parms);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      // Reads the first value of the reply; if the reply holds no value, the exception raised by
      // isEndEx reaches the caller.
      return getObject(connection.inMessage.wire, resultType);
   }
}

/**
 * Same request as the Vector overload, but the caller supplies an encoded SysList and no stream
 * upload is done.
 */
public synchronized Object create(String schemaName, String intName, int resultType, Object createParms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set(balanced);
      connection.outMessage.wire.append((SysList) createParms);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      return getObject(connection.inMessage.wire, resultType);
   }
}

/**
 * Accepts either a ready SysList or a Batch; any other type raises SQLException naming its class.
 */
public synchronized Object bulkCreate(String schemaName, String intName, int resultType, Object oids, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_CREATE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set(balanced);
      if (oids instanceof SysList) {
          connection.outMessage.wire.append((SysList) oids);
      } else if (oids instanceof Batch) {
          // For a Batch, counter is the number of records added through flushRecord since the last
          // clear, and it is written before the records.
          connection.outMessage.wire.set(((Batch) oids).counter);
          connection.outMessage.wire.append(((Batch) oids).list);
      } else {
          throw new SQLException("Unsupported type for batch parameters: " + oids.getClass().getName());
      }

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      return connection.inMessage.wire;
   }
}

/**
 * Deletes one object by id; a reply of 100 becomes a "Row not found" SQLException.
 */
public synchronized void remove(String schemaName, String intName, Object oid, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.setParameter(oid);
      connection.outMessage.wire.set(balanced);

      connection.outMessage.send(connection.messageCount.getCount());
      int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (resultType == 100) {
         throw new SQLException("Row not found");
      }
   }
}

/**
 * Inserts a row under the parent identified by parentId and returns the new row's id, decoded with
 * resultType.
 */
public synchronized Object childTableRowInsert(String schemaName, String intName, int resultType,
                                               Object parentId, Vector<Object> parms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      writeStreamParameters(parms);
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.setParameter(parentId);
      connection.outMessage.wire.set(balanced);
      writeParameters(parms);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      return getObject(connection.inMessage.wire, resultType);
   }
}

/**
 * Same as the Vector overload, with the row values already encoded in a SysList and no stream
 * upload.
 */
public synchronized Object childTableRowInsert(String schemaName, String intName, int result_type, Object parentid,
                                               Object balancedParms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.setParameter(parentid);
      connection.outMessage.wire.set(balanced);
      connection.outMessage.wire.append((SysList) balancedParms);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      return getObject(connection.inMessage.wire, result_type);
   }
}

/**
 * Unlike remove, the reply is read without a check for 100, so a missing row raises nothing here.
 */
public synchronized void removeChildTable(String schemaName, String intName, Object oid, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_REMOVE);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.setParameter(oid);
      connection.outMessage.wire.set(balanced);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
   }
}


/**
 * Writes the count, then each element, with the first matching check in order: the sentinel as
 * undefined, ArrayList and HashMap as lists or maps of datatypes, SysList as a nested value,
 * reference wrappers through SysListProxy, and anything else through setParameter.
 */
private synchronized void writeParameters(Vector parms) throws SQLException {
   // Every caller already holds this lock, so taking it again just re-enters it.
   synchronized (connection.messageCount) {
      int  cnt = parms.size();
      connection.outMessage.wire.set(cnt);
      for (int i = 0; i < cnt; i++) {
          Object o = parms.elementAt(i);
          // Identity comparison: an equal-looking Unchanged object that is not UNCHANGED_OBJECT
          // does not match.
          if (o == UNCHANGED_OBJECT) {
             connection.outMessage.wire.setUndefined();
          }
          else if (o instanceof ArrayList) {
               SysListProxy.setListOfDatatypes(connection.outMessage.wire, (ArrayList) o);
          }
          else if (o instanceof HashMap) {
               SysListProxy.setMapOfDatatypes(connection.outMessage.wire, (HashMap) o);
          }
          else if (o instanceof SysList) {
                 connection.outMessage.wire.set((SysList) o);
          }
          else if (o instanceof Wrapper) {
               if (((Wrapper) o).type == Wrapper.ARRAY_OF_REFERENCES) {
                    SysListProxy.setListOfReferences(connection.outMessage.wire, (ArrayList) ((Wrapper) o).obj);
               }
               else if (((Wrapper) o).type == Wrapper.MAP_OF_REFERENCES) {
                    SysListProxy.setMapOfReferences(connection.outMessage.wire, (HashMap) ((Wrapper) o).obj);
               }
          }
          else {
             connection.outMessage.wire.setParameter(o);
          }
      }
   }
}

/**
 * Walks parms and swaps each stream or reader Wrapper for the value setStream or setReader
 * returns; other elements are left alone, and a wrapper around null becomes null.
 */
private synchronized void writeStreamParameters(Vector<Object> parms) throws SQLException {
   for (int i = 0; i < parms.size(); i++){
      Object o = parms.elementAt(i);
      if (o instanceof Wrapper) {
         if (((Wrapper) o).type == Wrapper.CHARACTER_STREAM || ((Wrapper) o).type == Wrapper.BINARY_STREAM) {
            parms.setElementAt(setStream((Wrapper) parms.elementAt(i)), i);
         }
         else if (((Wrapper) o).type == Wrapper.READER) {
            parms.setElementAt(setReader((Wrapper)parms.elementAt(i)), i);
         }
      }
   }
}

/**
 * Delegates to getListAsChildTable, the same call getListOfReferencesAsChildTable makes.
 */
public final ArrayList getListOfDatatypesAsChildTable(String schemaName, String intName, Object parent_oid, int elementType,
                                                         int id_type, int order_type) throws SQLException {
   return getListAsChildTable(schemaName, intName, parent_oid, elementType, id_type, order_type);
}

/**
 * Delegates to getArrayAsChildTable, the same call getArrayOfReferencesAsChildTable makes.
 */
public final HashMap getArrayOfDatatypesAsChildTable(String schemaName, String intName, Object parent_oid, int key_type,
                                                     int element_type, int id_type, int order_type) throws SQLException {
   return getArrayAsChildTable(schemaName, intName, parent_oid, key_type, element_type, id_type, order_type);
}

public final ArrayList getListOfReferencesAsChildTable(String schemaName, String intName, Object parent_oid, int elementType,
                                                       int id_type, int order_type) throws SQLException {
   return getListAsChildTable(schemaName, intName, parent_oid, elementType, id_type, order_type);
}

public HashMap getArrayOfReferencesAsChildTable(String schemaName, String intName, Object parent_oid, int key_type,
                                                int element_type, int id_type, int order_type) throws SQLException {
   return getArrayAsChildTable(schemaName, intName, parent_oid, key_type, element_type, id_type, order_type);
}

/**
 * Each reply row is a nested list read in the order key, id, element; the map is keyed by the
 * element value and holds ChildTableRow(key, id). A later row with an equal element value replaces
 * the earlier entry, and a reply of 100 gives an empty map.
 */
private synchronized HashMap<Object, ChildTableRow> getArrayAsChildTable(String schemaName, String intName, Object oid, int key_type,
                                                  int element_type, int id_type, int order_type) throws SQLException {
   HashMap<Object, ChildTableRow> arrayAsChild = new HashMap<Object, ChildTableRow>();
   SysList row = loadChildTable(schemaName, intName, oid, order_type);
   if (row == null) return arrayAsChild;

   try {
      // The loop has no exit condition; NoMoreDataException from getListEx when the rows run out
      // is the normal end, hence the empty catch.
      while (true) {     //read all rows
         SysList element = row.getListEx();
         // Each getObject call consumes the next value of the row, so the order of these reads
         // must match the order in which the server writes them.
         Object key = getObject(element, key_type);
         Object id = getObject(element, id_type);
         arrayAsChild.put(getObject(element, element_type), new ChildTableRow(key, id));
      }
   } catch (SysList.NoMoreDataException ex) {}
   return arrayAsChild;
}

/**
 * Each row yields its element value first and its id second; the list keeps the order of the
 * reply, and a reply of 100 gives an empty list.
 */
private synchronized ArrayList<ChildTableRow> getListAsChildTable(String schemaName, String intName, Object oid,
                                                              int elementType, int id_type, int order_type) throws SQLException {

   ArrayList<ChildTableRow> list = new ArrayList<ChildTableRow>();
   SysList row = loadChildTable(schemaName, intName, oid, order_type);
   if (row == null) return list;

   try {
      while (true) {     //read all rows
         SysList element = row.getListEx();
         list.add(new ChildTableRow(getObject(element, elementType), getObject(element, id_type)));
      }
   } catch (SysList.NoMoreDataException ex) {}
   return list;
}

/**
 * Declared with intName first; data holds the row's own SysList after the id has been read from
 * it, so the rest of that row can still be read.
 */
public synchronized ArrayList<ChildTableRow> getListOfSerialsAsChildTable(String intName, String schemaName, Object oid,
                                                                int id_type, int order_type) throws SQLException {
   ArrayList<ChildTableRow> result = new ArrayList<ChildTableRow>();
   SysList row = loadChildTable(schemaName, intName, oid, order_type);
   if (row == null) return result;

   try {
      while (true) {     //read all rows
         SysList element = row.getListEx();
         Object id = getObject(element, id_type);
         result.add(new ChildTableRow(id, element));
      }
   } catch (SysList.NoMoreDataException ex) {}
   return result;
}

/**
 * Keyed by id, each entry holding the element value and the row's SysList after both reads; a
 * repeated id keeps only the last row.
 */
public synchronized HashMap<Object, ChildTableRow> getArrayOfSerialsAsChildTable(String schemaName, String intName, Object oid,
                                                    int element_type, int id_type, int order_type) throws SQLException {
   HashMap<Object, ChildTableRow> result = new HashMap<Object, ChildTableRow>();
   SysList row = loadChildTable(schemaName, intName, oid, order_type);
   if (row == null) return result;

   try {
      while (true) {     //read all rows
         SysList serial = row.getListEx();
         Object element = getObject(serial, element_type);
         Object id = getObject(serial, id_type);
         result.put(id, new ChildTableRow(element, serial));
      }
   } catch (SysList.NoMoreDataException ex) {}
   return result;
}

/**
 * array must be a SysList whose nested list holds one sub-list per element; each sub-list's first
 * value is decoded with elementType.
 */
public static final ArrayList<Object> getListOfReferences(Object array, int elementType) throws SQLException {
   SysList item = getSysList(array);
   ArrayList<Object> result = new ArrayList<Object>();
   try {
     while (true) {
        SysList element = item.getListEx();
        result.add(getObject(element, elementType));
     }
   } catch (SysList.NoMoreDataException ex) {}
   return result;
}

/**
 * Each entry is a sub-list with the key first and then a further nested list holding the element
 * value.
 */
public static final HashMap<Object, Object> getArrayOfReferences(Object arrayResult, int elementType, int keyType) throws SQLException {
   SysList item = getSysList(arrayResult);
   HashMap<Object, Object> result = new HashMap<Object, Object>();
   try {
     while (true) {
        SysList element = item.getListEx();
        Object key = getObject(element, keyType);
        // element is replaced by its inner list, so the value is read from that list and not from
        // the entry.
        element = element.getListEx();
        result.put(key, getObject(element, elementType));
     }
   } catch (SysList.NoMoreDataException ex) {}
   return result;
}

/**
 * Returns the inMessage wire positioned after the reply header, or null on 100; callers walk it
 * with getListEx.
 */
private synchronized SysList loadChildTable(String schemaName, String intName, Object oid, int order_type) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_LOAD);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.setParameter(oid);
      connection.outMessage.wire.set(order_type);

      connection.outMessage.send(connection.messageCount.getCount());
      int replyType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (replyType == 100) {
         return null;
      }
      return connection.inMessage.wire;
   }
}

/**
 * Reads the next nested list out of the given SysList; like the getters below, any argument that
 * is not a SysList throws ClassCastException.
 */
public static final SysList getSysList(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getList();
}

/**
 * Each static getter casts its argument and reads the next value of that type, advancing the list.
 */
public static final String getString(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getString();
}

public static final byte[] getByte(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getByte();
}

public static final Short getShort(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getShortWrapper();
}

public static final Long getLong(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getLongWrapper();
}

public static final Integer getInteger(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getIntegerWrapper();
}

public static final BigDecimal getBigDecimal(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getBigDecimal();
}

public static final Double getDouble(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getDoubleWrapper();
}

public static final Boolean getBoolean(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getBooleanWrapper();
}

public static final Date getDate(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getDate();
}

public static final Time getTime(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getTime();
}

public static final Timestamp getTimestamp(Object sysListObject) throws SQLException {
   return ((SysList) sysListObject).getTimestamp();
}

/**
 * The reply field is read as a string id; a null id, or a stream the server reports as null, gives
 * null instead of a stream.
 */
public final CacheInputStream getCharacterStream(Object sysListObject) throws SQLException {
   String id = ((SysList) sysListObject).getString();
   if (id == null) {
      return null;
   }
   // Other code reads the field as a server stream id. The kind and type used here (0 and
   // LONGVARCHAR for character, 1 and LONGVARBINARY for binary) are the pairs setStream sends with.
   CacheInputStream is = new CacheInputStream(connection, id, cursorNumber, 0, Types.LONGVARCHAR, 0);
   if (is.isNull()) {
      return null;
   }
   return is;
}

/**
 * Same as getCharacterStream, with kind 1 and LONGVARBINARY.
 */
public final CacheInputStream getBinaryStream(Object sysListObject) throws SQLException {
    String id = ((SysList) sysListObject).getString();
    if (id == null) {
        return null;
    }
    CacheInputStream is = new CacheInputStream(connection, id, cursorNumber, 1, Types.LONGVARBINARY, 0);
    if (is.isNull()) {
        return null;
    }
    return is;
}

/**
 * Same null handling as getCharacterStream, but returns a CacheReader, whose constructor takes no
 * kind argument.
 */
public final CacheReader getReader(Object sysListObject) throws SQLException {
   String id = ((SysList) sysListObject).getString();
   if (id == null) {
      return null;
   }
   CacheReader is = new CacheReader(connection, id, cursorNumber, Types.LONGVARCHAR, 0);
   if (is.isNull()) {
      return null;
   }
   return is;
}

/**
 * Reads values straight from the nested list, not from sub-lists as getListOfReferences does: a
 * nested list of 1, 2, 3 read as INTEGER gives three Integers.
 */
public static final ArrayList<Object> getArrayList(Object array, int elementType) throws SQLException {
   ArrayList<Object> result = new ArrayList<Object>();
   SysList item = getSysList(array);
   try {
     while (true) {
        result.add(getObject(item, elementType));
     }
   } catch (SysList.NoMoreDataException ex) {}
   return result;
}

/**
 * Each entry is a sub-list whose first value is the key, read with getStringEx, followed by the
 * value decoded with element_type.
 */
public static final HashMap<String, Object> getHashMap(Object hashmap, int element_type) throws SQLException {
   HashMap<String, Object> result = new HashMap<String, Object>();
   SysList item = getSysList(hashmap);
   try {
     while (true) {
        SysList element = item.getListEx();
        String key = element.getStringEx();
        result.put(key, getObject(element, element_type));
     }
   } catch (SysList.NoMoreDataException ex) {}
   return result;
}

/**
 * Picks a SysList reader by java.sql.Types code: TINYINT and SMALLINT come back as Integer, BINARY
 * and VARBINARY as byte[], NUMERIC as BigDecimal; any code not listed, CHAR for one, is read as a
 * String.
 */
public static final Object getObject(Object sysListObject, int dataType) throws SQLException  {

        ((SysList) sysListObject).isEndEx(); // throws NoMoreDataException Exception

        switch (dataType) {
            case Types.VARCHAR: return ((SysList) sysListObject).getString();
            case Types.INTEGER:
            case Types.TINYINT:
            case Types.SMALLINT: return ((SysList) sysListObject).getIntegerWrapper();
            case Types.BIGINT: return ((SysList) sysListObject).getLongWrapper();
            case Types.BIT: return ((SysList) sysListObject).getBooleanWrapper();
            case Types.BINARY:
            case Types.VARBINARY: return ((SysList) sysListObject).getByte();
            case Types.DATE: return ((SysList) sysListObject).getDate();
            case Types.TIME: return ((SysList) sysListObject).getTime();
            case Types.TIMESTAMP: return ((SysList) sysListObject).getTimestamp();
            case Types.DOUBLE : return ((SysList) sysListObject).getDoubleWrapper();
            case Types.NUMERIC : return ((SysList) sysListObject).getBigDecimal();
        }
        return ((SysList) sysListObject).getString();
    }

/**
 * Builds a separate SysList with one setParameter value per element and writes it as one nested
 * value, where writeParameters writes a count and values inline; sentinels and wrappers get no
 * special handling here.
 */
private void writeListOfParameters(Vector parms) throws SQLException {
   SysList list = new SysList();
   // Connection info is set before any value is added to the new list.
   list.setConnectionInfo(connection.connectionInfo);
   int  cnt = parms.size();
   for (int i = 0; i < cnt; i++) {
      Object o = parms.elementAt(i);
      list.setParameter(o);
   }
   connection.outMessage.wire.set(list);
}

/**
 * A wrapper around null gives null; otherwise the stream is uploaded and sendStream's result is
 * returned, which writeStreamParameters puts in the wrapper's place.
 */
public synchronized Object setStream(Wrapper streamWrapper) throws SQLException {
    if (streamWrapper.obj == null) {
        return null;
    } else {
        // The stream is read to its end.
        if (streamWrapper.type == Wrapper.CHARACTER_STREAM) {
            return RealStream.sendStream(connection, streamWrapper.obj, -1, 0, Types.LONGVARCHAR, cursorNumber);
        } else if (streamWrapper.type == Wrapper.BINARY_STREAM) {
            return RealStream.sendStream(connection, streamWrapper.obj, -1, 1, Types.LONGVARBINARY, cursorNumber);
        }
        // Reached for any wrapper that is neither a character nor a binary stream, for example a
        // reader wrapper.
        throw new SQLException("Invalid stream type");
    }
}

/**
 * The type is checked before the null test, so a non-reader wrapper fails even when it wraps null;
 * readers are uploaded with kind 4 and LONGVARCHAR.
 */
public synchronized Object setReader(Wrapper readerWrapper) throws SQLException {
   if (readerWrapper.type != Wrapper.READER) {
      throw new SQLException("Invalid stream type");
   }
   if (readerWrapper.obj == null) {
      return null;
   } else {
      return RealStream.sendStream(connection, readerWrapper.obj, -1, 4, Types.LONGVARCHAR, cursorNumber);
   }
}


/**
 * Never returns normally: it decodes a status from bytes and always throws it as an SQLException.
 * A QuickStatement is fetched through the special query only to reach its connection info.
 */
public static final void parseStatus(byte[] bytes, Connection connection) throws SQLException {
   Statement stmt = connection.createStatement();
   ResultSet rslt = stmt.executeQuery("**getQuickStatement**");
   QuickStatement c = (QuickStatement) rslt.getObject("**QuickStatement**");
   rslt.close();
   stmt.close();
   CacheConnection con = c.connection;

   // The first two bytes are skipped, so bytes must hold at least two; a 10-byte array gives an
   // 8-byte copy starting at index 2, while a 1-byte array makes the array size negative and
   // throws.
   byte[] res = new byte[bytes.length - 2];
   System.arraycopy(bytes, 2, res, 0, bytes.length - 2);
   SysList l = new SysList(res);
   l.setConnectionInfo(con.connectionInfo);
   // Field 0 holds the bytes of an inner list, whose int at 0 becomes the error code and whose
   // string at 1 the message.
   byte[] dm = l.getByte(0);

   SysList status = new SysList(dm);
   status.setConnectionInfo(con.connectionInfo);
   String msg = status.getString(1);
   int code = status.getInt(0);

   //creating SQL Exception and throwing it
   throw new SQLException(msg,"00000",code);

}

/**
 * The key values go as one nested list; returns null on 100, otherwise the first reply value
 * decoded with result_type.
 */
public synchronized Object findRowIdByPrimaryKey(String schemaName, String intName, Vector instas, int result_type) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_PK);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        writeListOfParameters(instas);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            return null;
        }
        return getObject(connection.inMessage.wire, result_type);
    }
}

/**
 * Same request as the Vector overload, with the key values already encoded in a SysList.
 */
public synchronized Object findRowIdByPrimaryKey(String schemaName, String intName, Object instas_list, int result_type) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_PK);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.set((SysList) instas_list);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            return null;
        }
        return getObject(connection.inMessage.wire, result_type);
    }
}

/**
 * Looks up a row id by the named constraint, with conditions as one nested list; null on 100.
 */
public synchronized Object findRowIdByConstraint(String schemaName, String intName, String constraintName, Vector conditions, int result_type) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_CONSTRAINT);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.set(constraintName);
        writeListOfParameters(conditions);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            return null;
        }
        return getObject(connection.inMessage.wire, result_type);
    }
}

/**
 * Same as the Vector overload, with the conditions already encoded in a SysList.
 */
public synchronized Object findRowIdByConstraint(String schemaName, String intName, String constraintName, Object conditions, int result_type) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_CONSTRAINT);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.set(constraintName);
        connection.outMessage.wire.set((SysList) conditions);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            return null;
        }
        return getObject(connection.inMessage.wire, result_type);
    }
}

/**
 * result_type must hold Integer Types codes, one per key column, read in order. With codes INTEGER
 * and VARCHAR but only one value in the reply, the second read fails and becomes an SQLException.
 */
public synchronized Vector<Object> findPkByConstraint(String schemaName, String intName, String constraintName, Vector instas, Vector result_type) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_PK_BY_CONSTRAINT);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.set(constraintName);
        writeListOfParameters(instas);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            return null;
        }
        SysList list = connection.inMessage.wire;
        Vector<Object> result = new Vector<Object>();
        // A null wire gives an empty Vector, while a reply of 100 gives null; callers see the two
        // cases differently.
        if (list == null) {
            return result;
        }
        for (int i = 0; i < result_type.size(); i++) {
            try {
                result.add(getObject(list, ((Integer) result_type.elementAt(i)).intValue()));
            } catch (SysList.NoMoreDataException e) {
                throw new SQLException("jdbcType.size() != result.size()");
            }
        }
        return result;
    }
}

/**
 * The key values come before result_type on the wire; the reply handling matches load.
 */
public synchronized Object loadByPk(String schemaName, String intName, Vector instas, int result_type) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      writeListOfParameters(instas);
      connection.outMessage.wire.set(result_type);

      connection.outMessage.send(connection.messageCount.getCount());
      int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (resultType == 100) {
         return null;
      }
      return connection.inMessage.wire.getWire();
   }
}

/**
 * Same as the Vector overload, with the key already encoded in a SysList.
 */
public synchronized Object loadByPk(String schemaName, String intName, Object oid, int result_type) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set((SysList) oid);
      connection.outMessage.wire.set(result_type);

      connection.outMessage.send(connection.messageCount.getCount());
      int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (resultType == 100) {
         return null;
      }
      return connection.inMessage.wire.getWire();
   }
}

/**
 * Streams are uploaded before the header; the key list is written before balanced and the column
 * values after it, and the reply is not checked for 100.
 */
public synchronized void storeByPk(String schemaName, String intName, Vector instas, Vector<Object>parms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      writeStreamParameters(parms);
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      writeListOfParameters(instas);
      connection.outMessage.wire.set(balanced);
      writeParameters(parms);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
   }
}

/**
 * Same layout as the Vector overload, with the key and column values already encoded as SysLists.
 */
public synchronized void storeByPk(String schemaName, String intName, Object instas, Object balancedParms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set((SysList) instas);
      connection.outMessage.wire.set(balanced);
      connection.outMessage.wire.append((SysList) balancedParms);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
   }
}

/**
 * Deletes by primary key; unlike remove, the reply code is not checked, so a missing row raises
 * nothing.
 */
public synchronized void removeByPk(String schemaName, String intName, Vector instas, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      writeListOfParameters(instas);
      connection.outMessage.wire.set(balanced);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
   }
}

/**
 * Same as the Vector overload, with the key already encoded in a SysList.
 */
public synchronized void removeByPk(String schemaName, String intName, Object oid, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set((SysList) oid);
      connection.outMessage.wire.set(balanced);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
   }
}

/**
 * resultType is not used here; the returned key columns are decoded one per Integer code in
 * result_type, and the method returns null on 100.
 */
public synchronized Vector<Object> createByPk(String schemaName, String intName, int resultType, Vector<Object> parms, int balanced, Vector result_type) throws SQLException {
   synchronized (connection.messageCount) {
      writeStreamParameters(parms);
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set(balanced);
      writeParameters(parms);

      connection.outMessage.send(connection.messageCount.getCount());
      int replyType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (replyType == 100) {
         return null;
      }
      SysList list = connection.inMessage.wire;
      Vector<Object> result = new Vector<Object>();
      if (list == null) {
         return result;
      }
      for (int i = 0; i < result_type.size(); i++) {
         try {
            result.add(getObject(list, ((Integer) result_type.elementAt(i)).intValue()));
         } catch (SysList.NoMoreDataException e) {
            throw new SQLException("jdbcType.size() != result.size()");
         }
      }
      return result;
   }
}

/**
 * Removes child rows selected by the parent key values in pk; the reply is read but not checked.
 */
public synchronized void removeChildTableByPk(String schemaName, String intName, Vector pk, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_REMOVE_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      writeListOfParameters(pk);
      connection.outMessage.wire.set(balanced);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
   }
}

/**
 * Parent keys go as one nested list before balanced; returns the new row id decoded with
 * result_type.
 */
public synchronized Object childTableRowInsertByPk(String schemaName, String intName, int result_type, Vector parents,
                                                   Vector<Object> parms, int balanced) throws SQLException {
   synchronized (connection.messageCount) {
      writeStreamParameters(parms);
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE_BY_PK);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intName);
      writeListOfParameters(parents);
      connection.outMessage.wire.set(balanced);
      writeParameters(parms);

      connection.outMessage.send(connection.messageCount.getCount());
      connection.inMessage.readHeader(cursorNumber, 0, 0);
      return getObject(connection.inMessage.wire, result_type);
   }
}

/**
 * Makes the same call as getListOfDatatypesAsChildTable.
 */
public ArrayList getChildrenRowIds(String schemaName, String intName, Object parent_oid, int elementType,
                                                            int id_type, int order_type) throws SQLException {
    return getListAsChildTable(schemaName, intName, parent_oid, elementType, id_type, order_type);
}

/**
 * Declared with intName first, like every ByPk child-table reader here.
 */
public ArrayList getChildrenRowIdsByPk(String intName, String schemaName, Vector pk, int elementType,
                                     int id_type, int order_type) throws SQLException {
   return getListAsChildTableByPk(intName, schemaName, pk, elementType, id_type, order_type);
}

public ArrayList getListOfDatatypesAsChildTableByPk(String intName, String schemaName, Vector pk, int element_type,
                                                    int id_type, int order_type) throws SQLException {
   return getListAsChildTableByPk(intName, schemaName, pk, element_type, id_type, order_type);
}

/**
 * The declared order is pk, order_type, id_type, element_type, yet it forwards element_type,
 * id_type, order_type, so positional arguments differ from the sibling methods.
 */
public ArrayList getListOfReferencesAsChildTableByPk(String intName, String schemaName, Vector pk, int order_type,
                                                     int id_type, int element_type) throws SQLException  {
   return getListAsChildTableByPk(intName, schemaName, pk, element_type, id_type, order_type);
}

/**
 * Same row decoding as getListAsChildTable, but the parent is chosen by key values.
 */
private synchronized ArrayList<ChildTableRow> getListAsChildTableByPk(String intName, String schemaName, Vector instas,
                                                   int elementType, int id_type, int order_type) throws SQLException {
   ArrayList<ChildTableRow> result = new ArrayList<ChildTableRow>();

   SysList row = loadChildTableByPk(intName, schemaName, instas, order_type);
   if (row == null) {
      return result;
   }
   try {
      while (true) {     //read all rows
         SysList element = row.getListEx();
         result.add(new ChildTableRow(getObject(element, elementType), getObject(element, id_type)));
      }
   } catch (SysList.NoMoreDataException ex) {}

   return result;
}

/**
 * Writes intName before schemaName on the wire, then the key list, then order_type; returns null
 * on 100.
 */
private synchronized SysList loadChildTableByPk(String intName, String schemaName, Vector instas, int order_type) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_LOAD_BY_PK);
      connection.outMessage.wire.set(intName);
      connection.outMessage.wire.set(schemaName);
      writeListOfParameters(instas);
      connection.outMessage.wire.set(order_type);

      connection.outMessage.send(connection.messageCount.getCount());
      int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (resultType == 100) {
         return null;
      }
      return connection.inMessage.wire;
   }
}

public HashMap getArrayOfDatatypesAsChildTableByPk(String intName, String schemaName, Vector pk, int key_type,
                                                   int element_type, int id_type, int order_type) throws SQLException {
   return getArrayAsChildTableByPk(intName, schemaName, pk, key_type, element_type, id_type, order_type);
}

public HashMap getArrayOfReferencesAsChildTableByPk(String intName, String schemaName, Vector pk, int key_type,
                                                    int element_type, int id_type, int order_type) throws SQLException {
   return getArrayAsChildTableByPk(intName, schemaName, pk, key_type, element_type, id_type, order_type);
}

/**
 * Same decoding as getArrayAsChildTable: the map is keyed by element value and holds
 * ChildTableRow(key, id).
 */
private synchronized HashMap<Object, ChildTableRow> getArrayAsChildTableByPk(String intName, String schemaName, Vector instas,
                                               int key_type, int element_type, int id_type, int order_type) throws SQLException {
   HashMap<Object, ChildTableRow> result = new HashMap<Object, ChildTableRow>();
   SysList row = loadChildTableByPk(intName, schemaName, instas, order_type);
   if (row == null) {
      return result;
   }
   try {
      while (true) {     //read all rows
         SysList element = row.getListEx();
         Object key = getObject(element, key_type);
         Object id = getObject(element, id_type);
         result.put(getObject(element, element_type), new ChildTableRow(key, id));
      }
   } catch (SysList.NoMoreDataException ex) {}
   return result;
}

/**
 * Like getListOfSerialsAsChildTable, but the parent is chosen by key values.
 */
public synchronized ArrayList<ChildTableRow> getListOfSerialsAsChildTableByPk(String intName, String schemaName,
                                               Vector instas, int id_type, int order_type) throws SQLException {
    ArrayList<ChildTableRow> result = new ArrayList<ChildTableRow>();
    SysList row = loadChildTableByPk(intName, schemaName, instas, order_type);
    if (row == null) return result;
    try {
        while (true) {     //read all rows
            SysList element = row.getListEx();
            Object id = getObject(element, id_type);
            result.add(new ChildTableRow(id, element));
        }
    } catch (SysList.NoMoreDataException ex) {}
    return result;
}

/**
 * Like getArrayOfSerialsAsChildTable, but the parent is chosen by key values.
 */
public synchronized HashMap<Object, ChildTableRow> getArrayOfSerialsAsChildTableByPk(String intName, String schemaName,
                                               Vector instas, int element_type, int id_type, int order_type) throws SQLException {
    HashMap<Object, ChildTableRow> result = new HashMap<Object, ChildTableRow>();
    SysList row = loadChildTableByPk(intName, schemaName, instas, order_type);
    if (row == null) return result;
    try {
        while (true) {     //read all rows
           SysList serial = row.getListEx();
           Object element = getObject(serial, element_type);
           Object id = getObject(serial, id_type);
           result.put(id, new ChildTableRow(element, serial));
        }
    } catch (SysList.NoMoreDataException ex) {}
    return result;
}

/**
 * result_type is sent to the server, while returnCode decodes each row's first value into id and
 * id_type its second into data. Returns null on 100, or an empty list if the wire is null.
 */
public synchronized ArrayList<ChildTableRow> getChildrenPks(String schemaName, String intName, Object parent_oid, int returnCode,
                                                            int id_type, int result_type) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_GET_CHILDREN_PKS);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.setParameter(parent_oid);
        connection.outMessage.wire.set(result_type);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            return null;
        }
        SysList item = connection.inMessage.wire;
        ArrayList<ChildTableRow> result = new ArrayList<ChildTableRow>();
        if (item == null) {
            return result;
        }
        SysList element = null;
        try {
            while (true) {
                element = item.getListEx();
                Object id = getObject(element, returnCode);
                Object o = getObject(element, id_type);
                result.add(new ChildTableRow(id, o));
            }
        } catch (SysList.NoMoreDataException ex) {}
        return result;
    }
}

/**
 * Same decoding as getChildrenPks, with the parent given by key values in one nested list.
 */
public synchronized ArrayList<ChildTableRow> getChildrenPksByPk(String schemaName, String intName, Vector instas, int returnCode,
                                                            int id_type, int result_type) throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_GET_CHILDREN_PKS_BY_PK);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        writeListOfParameters(instas);
        connection.outMessage.wire.set(result_type);

        connection.outMessage.send(connection.messageCount.getCount());
        int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
        if (resultType == 100) {
            return null;
        }
        SysList item = connection.inMessage.wire;
        ArrayList<ChildTableRow> result = new ArrayList<ChildTableRow>();
        if (item == null) {
            return result;
        }
        SysList element = null;
        try {
            while (true) {
                element = item.getListEx();
                Object id = getObject(element, returnCode);
                Object o = getObject(element, id_type);
                result.add(new ChildTableRow(id, o));
            }
        } catch (SysList.NoMoreDataException ex) {}
        return result;
    }
}

/**
 * The row id goes as a single parameter; the reply is decoded as in findPkByConstraint, one
 * Integer code per column.
 */
public synchronized Vector<Object> findPkByRowId(String schemaName, String intname, Object rowid, Vector result_type) throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_PK_BY_ROWID);
      connection.outMessage.wire.set(schemaName);
      connection.outMessage.wire.set(intname);
      connection.outMessage.wire.setParameter(rowid);

      connection.outMessage.send(connection.messageCount.getCount());
      int resultType = connection.inMessage.readHeader(cursorNumber, 0, 100);
      if (resultType == 100) {
         return null;
      }
      SysList list = connection.inMessage.wire;
      Vector<Object> result = new Vector<Object>();
      if (list == null) {
         return result;
      }
      for (int i = 0; i < result_type.size(); i++) {
         try {
            result.add(getObject(list, ((Integer) result_type.elementAt(i)).intValue()));
         } catch (SysList.NoMoreDataException e) {
            throw new SQLException("jdbcType.size() != result.size()");
         }
      }
      return result;
   }
}

/**
 * Not synchronized on the statement; sends CLOSE_STATEMENT under the connection lock and reads no
 * reply here.
 */
public void close() throws SQLException {
   synchronized (connection.messageCount) {
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.CLOSE_STATEMENT);
      connection.outMessage.send(connection.messageCount.getCount());
   }
}

/**
 * Each call makes a new BulkStream, whose constructor reserves header space in the shared
 * outMessage wire.
 */
public BulkStream getBulkStream() {
    return new BulkStream(connection, cursorNumber);
}

/**
 * The reply is read into a newly made InStream instead of the connection's inMessage; an
 * IOException while making it is rethrown as SQLException carrying only its message.
 */
public synchronized Object query(int queryType, String schemaName, String intName, int classType, Object bulkRequest) throws SQLException {
    synchronized (connection.messageCount) {
        InStream input;
        try {
            input = new InStream(connection);
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
        input.wire.setConnectionInfo(connection.connectionInfo);
    
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_QUERY);
        connection.outMessage.wire.set(queryType);
        connection.outMessage.wire.set(schemaName);
        connection.outMessage.wire.set(intName);
        connection.outMessage.wire.set(classType);
        // A fixed 0 is always written after classType.
        connection.outMessage.wire.set(0);
        // With a null bulkRequest nothing follows that 0.
        if (bulkRequest != null) {
            connection.outMessage.wire.append((SysList)bulkRequest);
        }

        connection.outMessage.send(connection.messageCount.getCount());
        input.readHeader(cursorNumber, 0, 0);
        return input.wire;
    }
}

/**
 * Takes no connection lock and sends nothing: it appends a record tagged "QS" to the message begun
 * by startJPAFlush. Call order is startJPAFlush, any jpa* calls, then sendJPAFlush.
 */
public synchronized void jpaStore(String schemaName, String intName, Object oid, Object balancedParms, int balanced) throws SQLException {
    connection.outMessage.wire.set("QS");
    connection.outMessage.wire.set(schemaName);
    connection.outMessage.wire.set(intName);
    connection.outMessage.wire.setParameter(oid);
    connection.outMessage.wire.set(balanced);
    connection.outMessage.wire.append((SysList)balancedParms);
}

/**
 * Appends a record tagged "QC" to the flush message; it neither sends nor returns an id.
 */
public synchronized void jpaCreate(String schemaName, String intName, int resultType, Object createParms, int balanced) throws SQLException {
    connection.outMessage.wire.set("QC");
    connection.outMessage.wire.set(schemaName);
    connection.outMessage.wire.set(intName);
    connection.outMessage.wire.set(balanced);
    connection.outMessage.wire.append((SysList) createParms);
}

/**
 * Appends a record tagged "QX", with the parent id before the balanced flag and the values.
 */
public synchronized void jpaChildTableRowInsert(String schemaName, String intName, int result_type, Object parentid,
                                               Object balancedParms, int balanced) throws SQLException {
    connection.outMessage.wire.set("QX");
    connection.outMessage.wire.set(schemaName);
    connection.outMessage.wire.set(intName);
    connection.outMessage.wire.setParameter(parentid);
    connection.outMessage.wire.set(balanced);
    connection.outMessage.wire.append((SysList) balancedParms);
}

/**
 * Writes the flush header without the messageCount lock; the lock is taken only when sendJPAFlush
 * sends.
 */
public synchronized void startJPAFlush() {
    connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_JPA_FLUSH);
}

/**
 * Sends the accumulated records and returns every Integer in the reply, in reply order; a reply
 * with no values gives an empty list.
 */
public synchronized List<Integer> sendJPAFlush() throws SQLException {
    synchronized (connection.messageCount) {
        connection.outMessage.send(connection.messageCount.getCount());
        connection.inMessage.readHeader(cursorNumber, 0, 0);
        List<Integer> r = new ArrayList<Integer>();
        while (!connection.inMessage.wire.isEnd()) {
            r.add(connection.inMessage.wire.getIntegerWrapper());
        }
        return r;
    }
}

/**
 * A plain pair whose meaning depends on the method that builds it; getArrayAsChildTable, for one,
 * puts the key in id and the row id in data.
 */
public static class ChildTableRow {
    public Object id;
    public Object data;

    ChildTableRow(Object newID, Object newData) {
       id = newID;
       data = newData;
    }
}

/**
 * Type codes are compared with ==; READER is 101, apart from the 0 to 3 range of the others.
 */
private static class Wrapper {
    final static int CHARACTER_STREAM = 0;
    final static int BINARY_STREAM = 1;
    final static int  ARRAY_OF_REFERENCES = 2;
    final static int  MAP_OF_REFERENCES = 3;
    final static int READER = 101;

    int type;

    Object obj;

    Wrapper(Object obj, int type) {
        this.obj = obj;
        this.type = type;
    }
}

/**
 * Exists only as the type of UNCHANGED_OBJECT.
 */
private static class Unchanged {
    public Unchanged() {}
}

/**
 * Sends one request as a series of chunks on the shared outMessage; every chunk of one request is
 * sent with the message count taken at its first chunk.
 */
public static class BulkStream {
    CacheConnection connection;
    int messageCount;
    int cursorNumber;

    BulkStream(CacheConnection conn, int cn) {
        connection = conn;
        cursorNumber = cn;
        // -1 means no chunk has been sent yet for the current request.
        messageCount = -1;
        synchronized (connection.messageCount) {
            // Reserves header space under the lock before any chunk data is written to the wire.
            connection.outMessage.wire.reserveHeader();
        }
    }

    /**
     * Reserves header space again and hands back the wire, so the caller can append the next
     * chunk's data after it.
     */
    Object getWire() {
        connection.outMessage.wire.reserveHeader();
        return connection.outMessage.wire;
    }

    /**
     * status is the operation code; the continuation flag passed is true for every chunk except
     * the last.
     */
    Object send(byte[] status, boolean lastRecord) throws SQLException {
        // The first chunk captures the count, and later chunks reuse it: chunks 1, 2 and 3 of one
        // request all send with the count read at chunk 1.
        if (messageCount == -1) {
            messageCount = connection.messageCount.getCount();
        }
        connection.outMessage.wire.writeContinuationHeader(cursorNumber, status, !lastRecord);
        synchronized (connection.messageCount) {
            connection.outMessage.send(messageCount);
            connection.inMessage.readHeader(cursorNumber, 0, 0);
        }
        // Resetting to -1 after the last chunk makes the next request take a fresh count.
        if (lastRecord) {
           messageCount = -1;
        }
        // Resets the header after each chunk, ready for the next one.
        connection.outMessage.wire.resetHeader();
        // status is compared by reference, so only the QUICK_BULK_CREATE array itself, on the last
        // chunk, returns decoded data; every other case returns null.
        if (status == CacheConnection.QUICK_BULK_CREATE && lastRecord) {
            return connection.inMessage.wire.getWire();
        } else {
            return null;
        }
    }
}

/**
 * Collects records for a bulk create: the caller appends a record's values to list, then calls
 * flushRecord. With a stream, full chunks go out during filling and execute sends the rest;
 * without one, everything goes in one bulkCreate.
 */
public static class Batch {
    private boolean optimistic = false;
    /**
     * In optimistic mode, the exact number of records in each chunk.
     */
    private int rows = 320;
    public int counter;
    private QuickStatement qs;
    private BulkStream stream;
    private ConnectionInfo ci;
    private SysList header;
    public SysList list;

    /**
     * No stream and no QuickStatement: records accumulate until the static execute sends them in
     * one bulkCreate.
     */
    public Batch(ConnectionInfo connectionInfo) {
        list = new SysList();
        ci = connectionInfo;
        list.setConnectionInfo(ci);
        counter = 0;
        stream = null;
        header = null;
    }

    @Deprecated
    public Batch(boolean clientCharsetID, String serverLocale) {
        // Builds a ConnectionInfo from the locale and the charset flag and defers to the main
        // constructor.
        this(new ConnectionInfo(-1, serverLocale, clientCharsetID));
    }

    /**
     * Streaming constructor: gets a QuickStatement and a BulkStream, and builds a header of schema
     * name, intName and balanced that starts every chunk.
     */
    public Batch(Connection connection, String schemaName, String intName, int classType, int balanced) throws SQLException {
        counter = 0;
        setQuickStatement(connection);
        ci = qs.connection.connectionInfo;
        stream = qs.getBulkStream();
        header = new SysList();
        header.setConnectionInfo(ci);
        header.set(schemaName);
        header.set(intName);
        header.set(balanced);
        // In optimistic mode records are written directly into the outgoing wire after the header
        // and the row count; otherwise they go into a separate list.
        if (optimistic) {
            list = (SysList) stream.getWire();
            list.append(header);
            list.set(rows);
        } else {
           list = new SysList();
           list.setConnectionInfo(ci);
        }
    }

    public final boolean getIsUnicode() {
       return ci.isUnicodeServer;
    }

    public final String getLocale() {
       return ci.serverLocale;
    }

    /**
     * Call once after each record; with a stream, a chunk is sent early once it is full.
     * Non-optimistic, a list length past 31000, say 31010 after the 57th record, sends all 57 and
     * resets the counter.
     */
    public final void flushRecord() throws SQLException {
        counter++;
        if (stream != null) {
            if (optimistic) {
                if (counter == rows) {
                    flush(false);
                }
            } else {
                if (list.getLength() > 31000) {
                    flush(false);
                }
            }
        }
    }

    /**
     * Empties the list and the counter so the batch can be filled again.
     */
    public void clear() throws SQLException {
       SysListProxy.clearList(list);
       counter = 0;
    }

    /**
     * Sends the final chunk and returns what BulkStream.send gives for it.
     */
    public Object execute() throws SQLException {
        return flush(true);
    }

    private Object flush(boolean lastRecord) throws SQLException {
       // A chunk is written into the connection's one outgoing buffer, so it holds the
       // connection's lock from its first byte until its reply is read.
       synchronized (qs.connection.messageCount) {
          // beforeFlush, doFlush and afterFlush run in this order under one lock, so chunk layout,
          // send and reset cannot interleave with other users of the connection.
          beforeFlush();
          Object result = doFlush(lastRecord);
          afterFlush();
          return result;
       }
    }

    /**
     * Non-optimistic: writes header, record count and records into the outgoing wire. Optimistic:
     * the records are already there, a count of 0 means an empty final chunk, and any count other
     * than rows is an error.
     */
    private void beforeFlush() throws SQLException {
        if (optimistic) {
            if (counter == 0) {
                // no more records
                SysList batchList = (SysList) stream.getWire();
                batchList.append(header);
                batchList.set(0);
            } else if (counter != rows) {
                throw new SQLException("Error in optimistic logic: counter = " + counter);
            }
        } else {
            SysList batchList = (SysList) stream.getWire();
            batchList.append(header);
            batchList.set(counter);
            batchList.append(list);
        }
    }

    private Object doFlush(boolean lastRecord) throws SQLException {
        return stream.send(CacheConnection.QUICK_BULK_CREATE, lastRecord);
    }

    /**
     * Optimistic mode starts the next chunk in the wire with header and row count; otherwise the
     * list is emptied. The counter is zeroed in both cases.
     */
    private void afterFlush() throws SQLException {
        if (optimistic) {
           list = (SysList) stream.getWire();
           list.append(header);
           list.set(rows);
        } else {
           list.clearList();
        }
        counter = 0;
    }

    /**
     * A streaming batch just sends its final chunk. Otherwise a QuickStatement is obtained if
     * missing, the whole batch goes through bulkCreate with classType as its result type, and the
     * batch is then cleared for reuse.
     */
    public static Object execute(String schemaName, String intName, int classType, Object iBatch, Connection conn, int balanced) throws SQLException {
        Object result;
        Batch thisBatch = (Batch) iBatch;
        if (thisBatch.stream != null) {
            result = thisBatch.execute();
        } else {
            if (thisBatch.qs == null) {
                thisBatch.setQuickStatement(conn);
            }
            result = thisBatch.qs.bulkCreate(schemaName, intName, classType, iBatch, balanced);
            thisBatch.clear();
        }
        return result;
    }

   /**
    * Does nothing once qs is set. A CacheConnection makes the statement directly; any other
    * Connection must answer the special query with one, or an SQLException is thrown.
    */
   private void setQuickStatement(Connection conn) throws SQLException {
       if (qs != null) return; // already initialized
       if (conn instanceof CacheConnection) {
           qs = ((CacheConnection) conn).createQuickStatement();
       } else {
           Statement sql = conn.createStatement();
           ResultSet rs = null;
           try {
               rs = sql.executeQuery("**getQuickStatement**");
               qs = (QuickStatement) rs.getObject("**QuickStatement**");
           } finally {
               if (rs != null) rs.close();
               sql.close();
           }
           if (qs == null) {
               throw new SQLException("JDBC Connection object used is not obtained through Cache driver");
           }
       }
    }
}

}
