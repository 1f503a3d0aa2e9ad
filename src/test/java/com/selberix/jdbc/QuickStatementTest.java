/*
 * Runs QuickStatement against the connection from ServerSupport. QuickStatement is the row API
 * that creates, loads, stores and removes rows by row id or primary key, reads child tables, and
 * runs JPA flushes and batches. Rows are passed either as Vectors or as SysLists that begin with a
 * count of the values that follow. A loaded row is read in column order by QuickStatement's static
 * getters, each of which takes the next column. The helpers build SysLists from values, flatten
 * child rows, and drain returned SysLists into Lists, so results compare with plain lists.
 */
package com.selberix.jdbc;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class QuickStatementTest extends ServerSupport {

    QuickStatement qs;

    @BeforeEach
    void quickStatement() throws SQLException {
        // Each test gets a new QuickStatement; the cast is needed to reach createQuickStatement.
        qs = ((CacheConnection) connection).createQuickStatement();
    }

    void sql(String sql) throws SQLException {
        connection.createStatement().executeUpdate(sql);
    }

    static Vector<Object> vector(Object... values) {
        return new Vector<Object>(Arrays.asList(values));
    }

    /** id, data, id, data, ... of the rows. */
    static List<Object> rows(Collection<QuickStatement.ChildTableRow> rows) {
        // The pairs follow the collection's iteration order, so callers pass lists or pick map
        // values in a fixed order.
        return rows.stream().flatMap(row -> Stream.of(row.id, row.data)).collect(Collectors.toList());
    }

    /**
     * Values are only appended with setParameter, so no count is added; callers pass the count as
     * the first value where one is needed.
     */
    static SysList list(Object... values) throws SQLException {
        SysList list = new SysList();
        for (Object o : values) {
            list.setParameter(o);
        }
        return list;
    }

    /**
     * getObject is called until isEnd. The argument is taken as Object, so results from qs methods
     * can be passed without a cast.
     */
    static List<Object> all(Object list) throws SQLException {
        List<Object> values = new ArrayList<Object>();
        while (!((SysList) list).isEnd()) {
            values.add(((SysList) list).getObject());
        }
        return values;
    }

    @Test
    void createLoadStoreRemove() throws SQLException {
        sql("CREATE TABLE person (id INTEGER, name VARCHAR(20), age INTEGER)");
        // create fills the id column itself and returns the new row id: Ann gets 1 and Bob 2. The
        // Vector carries only name and age, while the SysList form starts with the count 2.
        Object ann = qs.create("PUBLIC", "PERSON", Types.INTEGER, vector("Ann", 30), 0);
        Object bob = qs.create("PUBLIC", "PERSON", Types.INTEGER, list(2, "Bob", 40), 0);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(ann, bob));
        Object row = qs.load("PUBLIC", "PERSON", bob, 0);
        // The first getter yields the name, so the loaded row starts after the id column.
        assertEquals("Bob", QuickStatement.getString(row));
        assertEquals(40, QuickStatement.getInteger(row));

        // UNCHANGED_OBJECT keeps the name Ann, and only age becomes 31; getLong reads that INTEGER
        // column as 31L.
        qs.store("PUBLIC", "PERSON", ann, vector(QuickStatement.UNCHANGED_OBJECT, 31), 0);
        row = qs.load("PUBLIC", "PERSON", ann, 0);
        assertEquals("Ann", QuickStatement.getString(row));
        assertEquals(31L, QuickStatement.getLong(row));

        qs.remove("PUBLIC", "PERSON", ann, 0);
        // After remove, load returns null, while store and remove throw "Row not found".
        assertNull(qs.load("PUBLIC", "PERSON", ann, 0));
        assertEquals("Row not found", assertThrows(SQLException.class,
                () -> qs.store("PUBLIC", "PERSON", ann, vector("Ann", 32), 0)).getMessage());
        assertEquals("Row not found", assertThrows(SQLException.class,
                () -> qs.remove("PUBLIC", "PERSON", ann, 0)).getMessage());
    }

    @Test
    void bulkCreateLoadAndStore() throws SQLException {
        sql("CREATE TABLE item (id INTEGER, name VARCHAR(20), qty INTEGER)");
        // The list holds the row count 3 and then one SysList per row; the new ids 1 to 3 come
        // back as a SysList.
        SysList rows = list(3, list("a", 1), list("b", 1), list("c", 1));
        assertEquals(Arrays.asList(1, 2, 3), all(qs.bulkCreate("PUBLIC", "ITEM", Types.INTEGER, rows, 0)));

        // Each bulk-store row is [id, undefined, qty]. The undefined name is kept, as the later
        // load shows, and qty becomes id * 10; each row reports 1.
        rows = list(3);
        for (int id = 1; id <= 3; id++) {
            SysList row = list(id);
            row.setUndefined();
            row.set(id * 10);
            rows.set(row);
        }
        assertEquals(Arrays.asList(1, 1, 1), all(qs.bulkStore("PUBLIC", "ITEM", rows, 0)));

        // The ids [3, 1] come back in the requested order, each row as a nested SysList: c with
        // 30, then a with 10.
        Object loaded = qs.bulkLoad("PUBLIC", "ITEM", list(3, 1), 0);
        SysList c = QuickStatement.getSysList(loaded);
        SysList a = QuickStatement.getSysList(loaded);
        assertEquals(Arrays.asList("c", 30, "a", 10), Arrays.asList(QuickStatement.getString(c), QuickStatement.getInteger(c),
                QuickStatement.getString(a), QuickStatement.getInteger(a)));
    }

    @Test
    void collectionsInARowReadBackEqual() throws SQLException {
        sql("CREATE TABLE holder (id INTEGER, nums OTHER, named OTHER, refs OTHER, refmap OTHER)");
        ArrayList<Object> nums = new ArrayList<Object>(Arrays.asList(1, 2, 3));
        HashMap<String, Object> named = new HashMap<String, Object>(Map.of("a", "x", "b", "y"));
        ArrayList<Object> refs = new ArrayList<Object>(Arrays.asList(5, 6));
        HashMap<Object, Object> refMap = new HashMap<Object, Object>(Map.of("k", 7, "l", 8));
        // A plain ArrayList and HashMap are stored in the datatype layouts, while the wrapped
        // lists and maps are stored in the reference layouts.
        Object id = qs.create("PUBLIC", "HOLDER", Types.INTEGER,
                vector(nums, named, qs.wrapArrayListOfReferences(refs), qs.wrapHashMapOfReferences(refMap)), 0);
        Object row = qs.load("PUBLIC", "HOLDER", id, 0);
        // Each getter takes the next column, with type codes that tell it how to decode.
        // getArrayOfReferences takes the value type (INTEGER) before the key type (VARCHAR).
        assertEquals(nums, QuickStatement.getArrayList(row, Types.INTEGER));
        assertEquals(named, QuickStatement.getHashMap(row, Types.VARCHAR));
        assertEquals(refs, QuickStatement.getListOfReferences(row, Types.INTEGER));
        assertEquals(refMap, QuickStatement.getArrayOfReferences(row, Types.INTEGER, Types.VARCHAR));
    }

    @Test
    void nullCollectionsReadEmpty() throws SQLException {
        sql("CREATE TABLE box (id INTEGER, name VARCHAR(5), nums OTHER, named OTHER, refs OTHER, refmap OTHER)");
        sql("INSERT INTO box (id, name) VALUES (1, 'a')");
        Object row = qs.load("PUBLIC", "BOX", 1, 0);
        assertEquals("a", QuickStatement.getString(row));
        // Collection columns left NULL read back as empty collections, not null.
        assertTrue(QuickStatement.getArrayList(row, Types.INTEGER).isEmpty());
        assertTrue(QuickStatement.getHashMap(row, Types.VARCHAR).isEmpty());
        assertTrue(QuickStatement.getListOfReferences(row, Types.INTEGER).isEmpty());
        assertTrue(QuickStatement.getArrayOfReferences(row, Types.INTEGER, Types.VARCHAR).isEmpty());
    }

    @Test
    void childTableRows() throws SQLException {
        sql("CREATE TABLE pet (owner INTEGER, name VARCHAR(20) PRIMARY KEY, id INTEGER, age INTEGER)");
        // childTableRowInsert takes the parent value 7, fills owner from it and the id column
        // itself, and returns the child id: Rex gets 1 and Tom 2. Max under parent 8 gets 3.
        assertEquals(1, qs.childTableRowInsert("PUBLIC", "PET", Types.INTEGER, 7, vector("Rex", 3), 0));
        assertEquals(2, qs.childTableRowInsert("PUBLIC", "PET", Types.INTEGER, 7, list(2, "Tom", 5), 0));
        qs.childTableRowInsert("PUBLIC", "PET", Types.INTEGER, 8, vector("Max", 9), 0);

        int s = Types.VARCHAR;
        int i = Types.INTEGER;
        // Here each ChildTableRow's id field holds the name (type s) and data holds the row id
        // (type i): Rex with 1 and Tom with 2.
        List<Object> both = Arrays.asList("Rex", 1, "Tom", 2);
        assertEquals(both, rows(qs.getListOfDatatypesAsChildTable("PUBLIC", "PET", 7, s, i, 0)));
        assertEquals(both, rows(qs.getListOfReferencesAsChildTable("PUBLIC", "PET", 7, s, i, 0)));
        assertEquals(both, rows(qs.getChildrenRowIds("PUBLIC", "PET", 7, s, i, 0)));
        assertEquals(both, rows(qs.getChildrenPks("PUBLIC", "PET", 7, s, i, 0)));
        // The extra type code is the type of the map key; ages 3 and 5 map to Rex and Tom.
        HashMap<Object, QuickStatement.ChildTableRow> byAge = qs.getArrayOfDatatypesAsChildTable("PUBLIC", "PET", 7, s, i, i, 0);
        assertEquals(both, rows(Arrays.asList(byAge.get(3), byAge.get(5))));
        byAge = qs.getArrayOfReferencesAsChildTable("PUBLIC", "PET", 7, s, i, i, 0);
        assertEquals(both, rows(Arrays.asList(byAge.get(3), byAge.get(5))));

        // This method takes the table before the schema. Its data fields are rows, read here with
        // getInteger.
        ArrayList<QuickStatement.ChildTableRow> serials = qs.getListOfSerialsAsChildTable("PET", "PUBLIC", 7, s, 0);
        assertEquals(Arrays.asList("Rex", 1, "Tom", 2), Arrays.asList(serials.get(0).id, QuickStatement.getInteger(serials.get(0).data),
                serials.get(1).id, QuickStatement.getInteger(serials.get(1).data)));
        // Keyed by row id, entry 2 is Tom with age 5.
        HashMap<Object, QuickStatement.ChildTableRow> byId = qs.getArrayOfSerialsAsChildTable("PUBLIC", "PET", 7, s, i, 0);
        assertEquals(Arrays.asList("Tom", 5), Arrays.asList(byId.get(2).id, QuickStatement.getInteger(byId.get(2).data)));

        // Only parent 7's children are removed; Max under parent 8 keeps row id 3.
        qs.removeChildTable("PUBLIC", "PET", 7, 0);
        assertTrue(qs.getListOfDatatypesAsChildTable("PUBLIC", "PET", 7, s, i, 0).isEmpty());
        assertTrue(qs.getArrayOfSerialsAsChildTable("PUBLIC", "PET", 7, s, i, 0).isEmpty());
        assertTrue(qs.getChildrenPks("PUBLIC", "PET", 7, s, i, 0).isEmpty());
        assertEquals(Arrays.asList("Max", 3), rows(qs.getChildrenRowIds("PUBLIC", "PET", 8, s, i, 0)));
    }

    @Test
    void streamsStoredInCreateReadBackWhole() throws Exception {
        sql("CREATE TABLE doc (id INTEGER, txt CLOB, bin BLOB, note CLOB)");
        byte[] data = new byte[70000];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(data);
        // wrapCharacterStream takes bytes from an InputStream, wrapBinaryStream takes 30000 +
        // 40000 bytes split across a SequenceInputStream, and wrapReader takes a Reader; each
        // fills one stream column of the created row.
        Object id = qs.create("PUBLIC", "DOC", Types.INTEGER, vector(qs.wrapCharacterStream(new ByteArrayInputStream("hello".getBytes())),
                qs.wrapBinaryStream(new SequenceInputStream(new ByteArrayInputStream(data, 0, 30000), new ByteArrayInputStream(data, 30000, 40000))), qs.wrapReader(new StringReader("a note"))), 0);
        Object row = qs.load("PUBLIC", "DOC", id, 0);
        // The stream getters also read the columns in order: txt, bin, note.
        assertEquals("hello", new String(qs.getCharacterStream(row).readAllBytes()));
        assertArrayEquals(data, qs.getBinaryStream(row).readAllBytes());
        StringWriter note = new StringWriter();
        qs.getReader(row).transferTo(note);
        assertEquals("a note", note.toString());
    }

    @Test
    void findPkByRowId() throws SQLException {
        // The primary key is declared as (k2, k1), the reverse of the column order.
        sql("CREATE TABLE code (id INTEGER, k1 VARCHAR(5), k2 INTEGER, PRIMARY KEY (k2, k1))");
        Object id = qs.create("PUBLIC", "CODE", Types.INTEGER, vector("x", 4), 0);
        // The key comes back in key order, k2 then k1, as [4, "x"]; an unknown row id such as 99
        // gives null.
        assertEquals(vector(4, "x"), qs.findPkByRowId("PUBLIC", "CODE", id, vector(Types.INTEGER, Types.VARCHAR)));
        assertNull(qs.findPkByRowId("PUBLIC", "CODE", 99, vector(Types.INTEGER)));
    }

    @Test
    void findersByPrimaryKeyAndConstraint() throws SQLException {
        sql("CREATE TABLE member (id INTEGER, email VARCHAR(30), code VARCHAR(5) PRIMARY KEY, CONSTRAINT byemail UNIQUE (email))");
        qs.create("PUBLIC", "MEMBER", Types.INTEGER, vector("x@y", "Q7"), 0);
        Object id = qs.create("PUBLIC", "MEMBER", Types.INTEGER, vector("a@b", "A1"), 0);
        SysList code = list("A1");
        // Key values can be given as a Vector or a SysList; Types.INTEGER is the type of the
        // returned row id.
        assertEquals(id, qs.findRowIdByPrimaryKey("PUBLIC", "MEMBER", vector("A1"), Types.INTEGER));
        assertEquals(id, qs.findRowIdByPrimaryKey("PUBLIC", "MEMBER", code, Types.INTEGER));
        assertNull(qs.findRowIdByPrimaryKey("PUBLIC", "MEMBER", vector("Z9"), Types.INTEGER));
        assertEquals(id, qs.findRowIdByConstraint("PUBLIC", "MEMBER", "BYEMAIL", vector("a@b"), Types.INTEGER));
        assertEquals(id, qs.findRowIdByConstraint("PUBLIC", "MEMBER", "BYEMAIL", list("a@b"), Types.INTEGER));
        // code holds "A1", a primary key value rather than an email, so looking it up under
        // BYEMAIL finds nothing.
        assertNull(qs.findRowIdByConstraint("PUBLIC", "MEMBER", "BYEMAIL", code, Types.INTEGER));
        // findPkByConstraint finds the row through the constraint and returns its primary key,
        // here ["A1"].
        assertEquals(vector("A1"), qs.findPkByConstraint("PUBLIC", "MEMBER", "BYEMAIL", vector("a@b"), vector(Types.VARCHAR)));
        assertNull(qs.findPkByConstraint("PUBLIC", "MEMBER", "BYEMAIL", vector("A1"), vector(Types.VARCHAR)));
    }

    @Test
    void rowsByPrimaryKey() throws SQLException {
        sql("CREATE TABLE client (id INTEGER, k1 VARCHAR(5), name VARCHAR(20), k2 INTEGER, PRIMARY KEY (k1, k2))");
        // createByPk takes the non-id values in column order and returns the new row's primary
        // key, [B, 2].
        assertEquals(vector("B", 2), qs.createByPk("PUBLIC", "CLIENT", 0, vector("B", "Bob", 2), 0, vector(Types.VARCHAR, Types.INTEGER)));
        qs.createByPk("PUBLIC", "CLIENT", 0, vector("C", "Cid", 3), 0, vector(Types.VARCHAR));
        SysList c3 = list("C", 3);
        // Store values run in column order after id: k1 is kept and name becomes Bo; k2 is not
        // listed and stays 2. The SysList form that follows uses a count and setUndefined to do
        // the same.
        qs.storeByPk("PUBLIC", "CLIENT", vector("B", 2), vector(QuickStatement.UNCHANGED_OBJECT, "Bo"), 0);
        SysList parms = list(2);
        parms.setUndefined();
        parms.set("Cy");
        qs.storeByPk("PUBLIC", "CLIENT", c3, parms, 0);
        Object row = qs.loadByPk("PUBLIC", "CLIENT", vector("B", 2), 0);
        // The loaded row reads k1, name and k2 in column order.
        assertEquals(Arrays.asList("B", "Bo", 2), Arrays.asList(QuickStatement.getString(row), QuickStatement.getString(row), QuickStatement.getInteger(row)));
        row = qs.loadByPk("PUBLIC", "CLIENT", c3, 0);
        assertEquals(Arrays.asList("C", "Cy"), Arrays.asList(QuickStatement.getString(row), QuickStatement.getString(row)));

        qs.removeByPk("PUBLIC", "CLIENT", vector("B", 2), 0);
        qs.removeByPk("PUBLIC", "CLIENT", c3, 0);
        assertNull(qs.loadByPk("PUBLIC", "CLIENT", vector("B", 2), 0));
        assertNull(qs.loadByPk("PUBLIC", "CLIENT", c3, 0));
        // Once the rows are removed, storeByPk and removeByPk by key throw "Row not found".
        assertEquals("Row not found", assertThrows(SQLException.class,
                () -> qs.storeByPk("PUBLIC", "CLIENT", vector("B", 2), vector("B", "Bob", 2), 0)).getMessage());
        assertEquals("Row not found", assertThrows(SQLException.class,
                () -> qs.removeByPk("PUBLIC", "CLIENT", c3, 0)).getMessage());
    }

    @Test
    void bulkSaveByPkUpdatesAndInserts() throws SQLException {
        sql("CREATE TABLE stock (id INTEGER, sku VARCHAR(5) PRIMARY KEY, qty INTEGER)");
        qs.create("PUBLIC", "STOCK", Types.INTEGER, vector("s1", 1), 0);
        // s2 is inserted as row id 2 and s1 is updated to qty 9; the row ids come back in input
        // order as [2, 1]. This method takes the table before the schema.
        assertEquals(Arrays.asList(2, 1), all(qs.bulkSaveByPK("STOCK", "PUBLIC", list(2, list("s2", 9), list("s1", 9)), 0)));
        Object row = qs.loadByPk("PUBLIC", "STOCK", vector("s1"), 0);
        assertEquals(Arrays.asList("s1", 9), Arrays.asList(QuickStatement.getString(row), QuickStatement.getInteger(row)));
        assertEquals(2, qs.findRowIdByPrimaryKey("PUBLIC", "STOCK", vector("s2"), Types.INTEGER));
    }

    @Test
    void childTableRowsByPrimaryKey() throws SQLException {
        sql("CREATE TABLE toy (owner VARCHAR(20), price INTEGER, id INTEGER, name VARCHAR(20) PRIMARY KEY)");
        Vector<Object> ann = vector("Ann");
        // The parent key is [Ann] and the values are [price, name]; the first child gets row id 1.
        assertEquals(1, qs.childTableRowInsertByPk("PUBLIC", "TOY", Types.INTEGER, ann, vector(3, "ball"), 0));
        qs.childTableRowInsertByPk("PUBLIC", "TOY", Types.INTEGER, ann, vector(5, "kite"), 0);
        qs.childTableRowInsertByPk("PUBLIC", "TOY", Types.INTEGER, vector("Bea"), vector(4, "doll"), 0);

        int s = Types.VARCHAR;
        int i = Types.INTEGER;
        // In these results id holds the price and data the row id: ball at 3 with 1, kite at 5
        // with 2.
        List<Object> both = Arrays.asList(3, 1, 5, 2);
        assertEquals(both, rows(qs.getChildrenRowIdsByPk("TOY", "PUBLIC", ann, i, i, 0)));
        assertEquals(both, rows(qs.getListOfDatatypesAsChildTableByPk("TOY", "PUBLIC", ann, i, i, 0)));
        // This variant takes the 0 before the two type codes.
        assertEquals(both, rows(qs.getListOfReferencesAsChildTableByPk("TOY", "PUBLIC", ann, 0, i, i)));
        HashMap<Object, QuickStatement.ChildTableRow> byName = qs.getArrayOfDatatypesAsChildTableByPk("TOY", "PUBLIC", ann, i, s, i, 0);
        assertEquals(both, rows(Arrays.asList(byName.get("ball"), byName.get("kite"))));
        byName = qs.getArrayOfReferencesAsChildTableByPk("TOY", "PUBLIC", ann, i, s, i, 0);
        assertEquals(both, rows(Arrays.asList(byName.get("ball"), byName.get("kite"))));
        // Serial rows keep data as a row; the second one is kite, with price 5 and row id 2.
        ArrayList<QuickStatement.ChildTableRow> serials = qs.getListOfSerialsAsChildTableByPk("TOY", "PUBLIC", ann, i, 0);
        assertEquals(Arrays.asList(5, 2), Arrays.asList(serials.get(1).id, QuickStatement.getInteger(serials.get(1).data)));
        HashMap<Object, QuickStatement.ChildTableRow> byId = qs.getArrayOfSerialsAsChildTableByPk("TOY", "PUBLIC", ann, i, i, 0);
        assertEquals(Arrays.asList(3, "ball"), Arrays.asList(byId.get(1).id, QuickStatement.getString(byId.get(1).data)));
        // getChildrenPksByPk pairs each child's name with its row id.
        assertEquals(Arrays.asList("ball", 1, "kite", 2), rows(qs.getChildrenPksByPk("PUBLIC", "TOY", ann, s, i, 0)));

        // Only Ann's children go; Bea's doll keeps price 4 and row id 3.
        qs.removeChildTableByPk("PUBLIC", "TOY", ann, 0);
        assertTrue(qs.getChildrenRowIdsByPk("TOY", "PUBLIC", ann, i, i, 0).isEmpty());
        assertTrue(qs.getArrayOfSerialsAsChildTableByPk("TOY", "PUBLIC", ann, i, i, 0).isEmpty());
        assertTrue(qs.getChildrenPksByPk("PUBLIC", "TOY", ann, s, i, 0).isEmpty());
        assertEquals(Arrays.asList(4, 3), rows(qs.getChildrenRowIdsByPk("TOY", "PUBLIC", vector("Bea"), i, i, 0)));
    }

    @Test
    void jpaFlushRunsItsEntriesInOneTransaction() throws SQLException {
        sql("CREATE TABLE dog (id INTEGER, name VARCHAR(20))");
        sql("CREATE TABLE bone (dog INTEGER, id INTEGER, size INTEGER)");
        Object rex = qs.create("PUBLIC", "DOG", Types.INTEGER, vector("Rex"), 0);
        // Entries made between startJPAFlush and sendJPAFlush are sent together. The result has
        // one value per entry in call order: 1 for the store, 2 as Tom's new id, and 1 as the
        // bone's id.
        qs.startJPAFlush();
        qs.jpaStore("PUBLIC", "DOG", rex, list(1, "Max"), 0);
        qs.jpaCreate("PUBLIC", "DOG", Types.INTEGER, list(1, "Tom"), 0);
        qs.jpaChildTableRowInsert("PUBLIC", "BONE", Types.INTEGER, rex, list(1, 7), 0);
        assertEquals(Arrays.asList(1, 2, 1), qs.sendJPAFlush());
        assertEquals("Max", QuickStatement.getString(qs.load("PUBLIC", "DOG", rex, 0)));
        assertEquals(Arrays.asList(1, 7), rows(qs.getChildrenRowIds("PUBLIC", "BONE", rex, Types.INTEGER, Types.INTEGER, 0)));

        qs.startJPAFlush();
        qs.jpaCreate("PUBLIC", "DOG", Types.INTEGER, list(1, "Kim"), 0);
        // The name is longer than VARCHAR(20), so the whole flush fails and Kim is not kept
        // either; query finds only ids 1 and 2.
        qs.jpaCreate("PUBLIC", "DOG", Types.INTEGER, list(1, "a name too long to fit"), 0);
        assertThrows(SQLException.class, () -> qs.sendJPAFlush());
        assertEquals(Arrays.asList(1, 2), all(qs.query(0, "PUBLIC", "DOG", 0, null)));
    }

    @Test
    void batchSentInChunks() throws SQLException {
        sql("CREATE TABLE log (id INTEGER, msg VARCHAR(60))");
        // The batch is bound to the table when it is built. Each row is set into batch.list and
        // closed with flushRecord.
        QuickStatement.Batch batch = new QuickStatement.Batch(connection, "PUBLIC", "LOG", 0, 0);
        List<Object> ids = new ArrayList<Object>();
        // Each message is 15 characters plus 40 zero-padded digits, 55 in all, which fits
        // VARCHAR(60) and stays distinct.
        for (int i = 1; i <= 1500; i++) {
            batch.list.set(list(String.format("message number %040d", i)));
            batch.flushRecord();
            ids.add(i);
        }
        // After 1500 records the counter is below 1000, so the batch has sent rows along the way
        // instead of holding all of them.
        assertTrue(batch.counter < 1000);
        // With null schema and table, execute uses the ones given to the constructor; ids 1 to
        // 1500 come back in order across all chunks.
        assertEquals(ids, all(QuickStatement.Batch.execute(null, null, 0, batch, connection, 0)));
        ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(DISTINCT msg), COUNT(*) FROM log");
        assertTrue(rs.next());
        assertEquals(Arrays.asList(1500, 1500), Arrays.asList(rs.getInt(1), rs.getInt(2)));
    }

    @Test
    void batchWithoutStreamAndThroughAnotherConnectionClass() throws SQLException {
        sql("CREATE TABLE entry (id INTEGER, txt VARCHAR(10))");
        // A batch built from connectionInfo alone gets its schema and table at execute time.
        QuickStatement.Batch batch = new QuickStatement.Batch(((CacheConnection) connection).connectionInfo);
        batch.list.set(list("a"));
        batch.flushRecord();
        batch.list.set(list("b"));
        batch.flushRecord();
        assertEquals(Arrays.asList(1, 2), all(QuickStatement.Batch.execute("PUBLIC", "ENTRY", 0, batch, connection, 0)));
        // execute resets the counter and the list, so the batch is left empty.
        assertEquals(0, batch.counter);
        assertEquals(0, batch.list.getLength());

        // The proxy implements only Connection and forwards every call, so execute must work with
        // a Connection that is not a CacheConnection.
        Connection wrapper = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> method.invoke(connection, args));
        batch = new QuickStatement.Batch(((CacheConnection) connection).connectionInfo);
        batch.list.set(list("c"));
        batch.flushRecord();
        assertEquals(Arrays.asList(3), all(QuickStatement.Batch.execute("PUBLIC", "ENTRY", 0, batch, wrapper, 0)));
        batch = new QuickStatement.Batch(wrapper, "PUBLIC", "ENTRY", 0, 0);
        batch.list.set(list("d"));
        batch.flushRecord();
        assertEquals(Arrays.asList(4), all(QuickStatement.Batch.execute(null, null, 0, batch, wrapper, 0)));
    }

    @Test
    void batchChunkWaitsForTheRequestBeingWritten() throws Exception {
        sql("CREATE TABLE note (id INTEGER, txt VARCHAR(10))");
        QuickStatement.Batch batch = new QuickStatement.Batch(connection, "PUBLIC", "NOTE", 0, 0);
        batch.list.set(list("a"));
        batch.flushRecord();
        CacheConnection cache = (CacheConnection) connection;
        List<Object> ids = new ArrayList<Object>();
        // The worker runs the batch's own execute while the main thread holds cache.messageCount
        // with a QUICK_LOAD request half written.
        Thread chunk = new Thread(() -> {
            try {
                ids.addAll(all(batch.execute()));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        });
        synchronized (cache.messageCount) {
            cache.outMessage.wire.writeHeader(0, CacheConnection.QUICK_LOAD);
            cache.outMessage.wire.set("PUBLIC");
            int size = cache.outMessage.wire.size;
            chunk.start();
            chunk.join(500);
            // While the main thread holds the monitor, the worker must not append to outMessage,
            // so after 500 ms the wire size is unchanged.
            assertEquals(size, cache.outMessage.wire.size);
        }
        chunk.join();
        assertEquals(Arrays.asList(1), ids);
    }

    @Test
    void failedBatchLeavesNoIdsBehind() throws SQLException {
        sql("CREATE TABLE line (id INTEGER, txt VARCHAR(3))");
        // Both batches get three rows; failing's third row, "too long", exceeds VARCHAR(3), while
        // batch's third row is cut to "t".
        QuickStatement.Batch failing = new QuickStatement.Batch(((CacheConnection) connection).connectionInfo);
        QuickStatement.Batch batch = new QuickStatement.Batch(((CacheConnection) connection).connectionInfo);
        for (String txt : new String[] {"a", "b", "too long"}) {
            failing.list.set(list(txt));
            failing.flushRecord();
            batch.list.set(list(txt.substring(0, 1)));
            batch.flushRecord();
        }
        assertThrows(SQLException.class, () -> QuickStatement.Batch.execute("PUBLIC", "LINE", 0, failing, connection, 0));
        // Even after the failed batch, the good batch inserts all three rows.
        assertEquals(3, all(QuickStatement.Batch.execute("PUBLIC", "LINE", 0, batch, connection, 0)).size());
    }

    @Test
    void queryGivesRowIdsAndTheirCount() throws SQLException {
        sql("CREATE TABLE tag (id INTEGER, txt VARCHAR(10))");
        for (String txt : new String[] {"a", "b", "c"}) {
            qs.create("PUBLIC", "TAG", Types.INTEGER, vector(txt), 0);
        }
        qs.remove("PUBLIC", "TAG", 2, 0);
        // After removing row 2, query(0, ...) lists the remaining ids [1, 3], and query(1, ...)
        // gives the count of removed rows, here 2.
        assertEquals(Arrays.asList(1, 3), all(qs.query(0, "PUBLIC", "TAG", 0, null)));
        assertEquals(Arrays.asList(2), all(qs.query(1, "PUBLIC", "TAG", 0, null)));
    }

    @Test
    void parseStatusThrowsTheStatus() throws SQLException {
        SysList status = list(5001, "Disk full");
        // outer holds the encoded status [5001, "Disk full"] as one element. The copy starts two
        // bytes into the array that parseStatus reads, which must throw with the code, the message
        // and SQLState 00000.
        SysList outer = list(Arrays.copyOf(status.buf, status.size));
        byte[] bytes = new byte[outer.size + 2];
        System.arraycopy(outer.buf, 0, bytes, 2, outer.size);
        SQLException e = assertThrows(SQLException.class, () -> QuickStatement.parseStatus(bytes, connection));
        assertEquals(Arrays.asList(5001, "Disk full", "00000"), Arrays.asList(e.getErrorCode(), e.getMessage(), e.getSQLState()));
    }
}
