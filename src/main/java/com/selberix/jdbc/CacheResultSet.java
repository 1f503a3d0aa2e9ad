/*
 * A forward-only, read-only result set over the statement's reply wire. next asks fetch to make
 * sure a row is there, sending FETCH_DATA requests until the statement reports fetchDone, and
 * readRow then decodes one object per column, shortening fixed and variable character and binary
 * values to the maximum field size. Typed getters go through get(int), which checks the row and
 * index and sets wasNull, and get(int, int), which converts with SysList.convert; LONGVARCHAR and
 * LONGVARBINARY columns carry stream ids that are read through CacheReader or CacheInputStream.
 * Label getters resolve the column with findColumn. Every update and every move other than next
 * throws.
 */
package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only result set: reads rows from the statement's reply, one element per column, and asks
 * for the next chunk until the server has sent the last.
 */
public class CacheResultSet extends CacheWrapper implements ResultSet {

    /**
     * Supplies the reply wire, the output message, the server cursor number and the connection
     * that every fetch and stream uses.
     */
    CacheStatement statement;
    /**
     * The statement's own list, not a copy; its size fixes how many values each row holds.
     */
    ArrayList<CacheStatement.Column> columns;
    /**
     * Values of the current row; null before the first next, after the last, and after close,
     * which makes get throw 24000.
     */
    Object[] row = null;
    /**
     * Counts rows returned by next, starting at 1, and goes back to 0 when next finds no more
     * rows.
     */
    int rowNumber = 0;
    /**
     * Row count sent with every FETCH_DATA request; setFetchSize changes it only for later
     * requests.
     */
    int fetchSize;
    /**
     * Set by each get(int) call, so wasNull reflects the last column read.
     */
    boolean wasNull = false;
    /**
     * Becomes true only if a row was read before next returned false; an empty result never turns
     * it on.
     */
    boolean afterLast = false;
    boolean closed = false;

    /**
     * Nothing is read here: the server is asked for rows only when next, isBeforeFirst or isLast
     * calls fetch.
     */
    CacheResultSet(CacheStatement statement) throws SQLException {
        this.statement = statement;
        this.columns = statement.columns;
        this.fetchSize = statement.fetchSize;
    }

    public boolean next() throws SQLException {
        checkOpen();
        // A result with no columns has no rows to read, so fetch is not tried.
        if (columns.isEmpty() || !fetch()) {
            // After three rows, the fourth call to next sets afterLast and clears row and
            // rowNumber, so getRow then returns 0.
            afterLast = afterLast || rowNumber > 0;
            row = null;
            rowNumber = 0;
            return false;
        }
        // readRow consumes one element per column from the wire, which is why it runs only after
        // fetch has succeeded.
        row = readRow();
        rowNumber++;
        return true;
    }

    /** Makes sure the reply holds another row, asking the server for the next chunk; false when there is none. */
    boolean fetch() throws SQLException {
        SysList wire = statement.input.wire;
        // The loop repeats while the wire stays empty and ends when a row is available or
        // statement.fetchDone is set.
        while (wire.isEnd()) {
            if (statement.fetchDone) {
                return false;
            }
            // The FETCH_DATA request and the reading of its reply happen under the connection's
            // messageCount lock, so no other request sent under that lock can come between them.
            synchronized (statement.connection.messageCount) {
                statement.output.wire.writeHeader(statement.serverCursorNumber, CacheConnection.FETCH_DATA);
                statement.output.wire.set(fetchSize);
                statement.output.send(statement.connection.messageCount.getCount());
                // handleError100 receives the reply header's code; the wire is then taken again
                // from statement.input before the loop tests it.
                statement.handleError100(statement.input.readHeader(statement.serverCursorNumber, 0, 100));
                wire = statement.input.wire;
            }
        }
        return true;
    }

    Object[] readRow() throws SQLException {
        SysList wire = statement.input.wire;
        // A positive maximum field size shortens character and binary values; zero or less leaves
        // them whole.
        int max = wire.getMaxFieldSize();
        Object[] values = new Object[columns.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = wire.getObject();
            int type = columns.get(i).type;
            // Only the CHAR, VARCHAR, NCHAR, NVARCHAR, BINARY and VARBINARY types are shortened;
            // LONGVARCHAR and LONGVARBINARY values stay as sent.
            boolean cut = max > 0 && (type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR || type == Types.BINARY || type == Types.VARBINARY);
            // With a maximum of 5, "abcdefg" becomes "abcde", and an 8-byte array keeps its first
            // 5 bytes.
            if (cut && values[i] instanceof String && ((String) values[i]).length() > max) {
                values[i] = ((String) values[i]).substring(0, max);
            } else if (cut && values[i] instanceof byte[] && ((byte[]) values[i]).length > max) {
                values[i] = java.util.Arrays.copyOf((byte[]) values[i], max);
            }
        }
        return values;
    }

    void checkOpen() throws SQLException {
        if (closed) {
            throw new SQLException("ResultSet is closed", "S1000");
        }
    }

    /** The column's value as it came from the server. */
    Object get(int column) throws SQLException {
        checkOpen();
        if (row == null) {
            throw new SQLException("No current row", "24000");
        }
        // Column numbers are 1-based, so a result with 3 columns accepts 1 to 3, and 0 or 4 throws
        // S1002.
        if (column < 1 || column > columns.size()) {
            throw new SQLException("Invalid column index: " + column, "S1002");
        }
        Object value = row[column - 1];
        // Every typed getter passes through here, so each one updates wasNull.
        wasNull = value == null;
        return value;
    }

    /** A LONGVARCHAR or LONGVARBINARY column's value is read whole from its server stream. */
    Object get(int column, int type) throws SQLException {
        Object value = get(column);
        // LONGVARCHAR columns are read as characters (kind 4) and every other column as binary
        // (kind 1); for columns that are not long, stream returns null and the plain value is
        // used.
        int kind = columns.get(column - 1).type == Types.LONGVARCHAR ? 4 : 1;
        Object stream = stream(column, kind);
        // Either the stream's full content, read by FakeStream.sendStream with length -1, or the
        // plain value goes through SysList.convert to the requested JDBC type.
        return SysList.convert(stream == null ? value : FakeStream.sendStream(stream, -1, kind), type);
    }

    /**
     * A LONGVARCHAR or LONGVARBINARY column carries a server stream id: a Reader (kind 4) or an InputStream
     * (kind 0 characters, 1 binary) over it. Null for other columns and for NULL.
     */
    Object stream(int column, int kind) throws SQLException {
        Object id = get(column);
        int type = columns.get(column - 1).type;
        // A NULL column yields no stream, so the callers fall back to the plain getter, which
        // returns null.
        if (id == null || (type != Types.LONGVARCHAR && type != Types.LONGVARBINARY)) {
            return null;
        } else if (kind == 4) {
            // Both long types reach here when kind is 4; the reader starts at offset 0, so each
            // call begins the stream anew.
            return new CacheReader(statement.connection, (String) id, statement.serverCursorNumber, Types.LONGVARCHAR, 0);
        }
        return new CacheInputStream(statement.connection, (String) id, statement.serverCursorNumber, kind, kind == 1 ? Types.LONGVARBINARY : Types.LONGVARCHAR, 0);
    }

    /**
     * Reinterprets a value's wall-clock fields, taken in the default time zone, in the given
     * calendar's zone: 10:00 read in the default zone with a UTC calendar becomes 10:00 UTC.
     */
    private static long inCalendar(java.util.Date value, Calendar calendar) {
        Calendar local = Calendar.getInstance();
        local.setTime(value);
        // Cloning leaves the caller's calendar untouched, and clear drops any fields it held
        // before the new ones are set.
        Calendar target = (Calendar) calendar.clone();
        target.clear();
        target.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        target.set(Calendar.MILLISECOND, local.get(Calendar.MILLISECOND));
        return target.getTimeInMillis();
    }

    SQLException readOnly() {
        return new SQLException("ResultSet is not updatable", "S1000");
    }

    SQLException forwardOnly() {
        return new SQLException("ResultSet is TYPE_FORWARD_ONLY", "S1000");
    }

    /** Every updateXxx comes here; a result set that is not updatable refuses it. */
    void update(int column, Object value) throws SQLException {
        // Throwing here makes every updateXxx fail with S1000, including the stream variants after
        // they have built their StreamWrapper.
        throw readOnly();
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        for (int i = 0; i < columns.size(); i++) {
            // Matching ignores case and tries each column's label, then its name, so the first
            // column matching either one wins.
            if (columnLabel.equalsIgnoreCase(columns.get(i).label) || columnLabel.equalsIgnoreCase(columns.get(i).name)) {
                return i + 1;
            }
        }
        throw new SQLException("Column not found: " + columnLabel, "S0022");
    }

    // Getters by index

    public String getString(int i) throws SQLException {
        // For a LONGVARCHAR column the whole server stream is read before conversion, so a large
        // value arrives as one string.
        return (String) get(i, Types.VARCHAR);
    }

    public boolean getBoolean(int i) throws SQLException {
        // A NULL column, or any converted value other than Boolean.TRUE, gives false.
        return Boolean.TRUE.equals(get(i, Types.BIT));
    }

    public byte getByte(int i) throws SQLException {
        // Narrowing keeps the low bits of the int: 300 becomes 44 as a byte.
        return (byte) getInt(i);
    }

    public short getShort(int i) throws SQLException {
        return (short) getInt(i);
    }

    public int getInt(int i) throws SQLException {
        // NULL converts to null, which becomes 0; wasNull tells the two apart.
        Integer value = (Integer) get(i, Types.INTEGER);
        return value == null ? 0 : value;
    }

    public long getLong(int i) throws SQLException {
        Long value = (Long) get(i, Types.BIGINT);
        return value == null ? 0 : value;
    }

    public float getFloat(int i) throws SQLException {
        // Narrowing the double turns values beyond float range into infinity.
        return (float) getDouble(i);
    }

    public double getDouble(int i) throws SQLException {
        Double value = (Double) get(i, Types.DOUBLE);
        return value == null ? 0 : value;
    }

    public BigDecimal getBigDecimal(int i) throws SQLException {
        return (BigDecimal) get(i, Types.NUMERIC);
    }

    @Deprecated
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(i);
        // Rounds half up to the given scale: 2.345 at scale 2 gives 2.35.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int i) throws SQLException {
        // For a LONGVARBINARY column the whole stream is read into the array first.
        return (byte[]) get(i, Types.VARBINARY);
    }

    public Date getDate(int i) throws SQLException {
        // Date, Time and Timestamp come straight from SysList.convert with the matching JDBC type.
        return (Date) get(i, Types.DATE);
    }

    public Time getTime(int i) throws SQLException {
        return (Time) get(i, Types.TIME);
    }

    public Timestamp getTimestamp(int i) throws SQLException {
        return (Timestamp) get(i, Types.TIMESTAMP);
    }

    public Date getDate(int i, Calendar cal) throws SQLException {
        Date value = getDate(i);
        // Without a calendar, or for NULL, the value is returned as the server sent it.
        return value == null || cal == null ? value : new Date(inCalendar(value, cal));
    }

    public Time getTime(int i, Calendar cal) throws SQLException {
        Time value = getTime(i);
        return value == null || cal == null ? value : new Time(inCalendar(value, cal));
    }

    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
        Timestamp value = getTimestamp(i);
        if (value == null || cal == null) {
            return value;
        }
        // Rebuilding from milliseconds drops sub-millisecond precision, so the nanoseconds are
        // copied back from the original.
        Timestamp result = new Timestamp(inCalendar(value, cal));
        result.setNanos(value.getNanos());
        return result;
    }

    public InputStream getAsciiStream(int i) throws SQLException {
        // Long columns stream from the server; other columns give the ISO-8859-1 bytes of their
        // string value, with characters outside that charset becoming '?'.
        Object stream = stream(i, 0);
        if (stream != null) {
            return (InputStream) stream;
        }
        String value = getString(i);
        return value == null ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Deprecated
    public InputStream getUnicodeStream(int i) throws SQLException {
        throw notSupported();
    }

    public InputStream getBinaryStream(int i) throws SQLException {
        // Long columns become a CacheInputStream of kind 1; other columns wrap their byte array in
        // memory.
        Object stream = stream(i, 1);
        if (stream != null) {
            return (InputStream) stream;
        }
        byte[] value = getBytes(i);
        return value == null ? null : new ByteArrayInputStream(value);
    }

    public Reader getCharacterStream(int i) throws SQLException {
        // Both long types give a CacheReader decoding the stream in the connection's charset;
        // other columns give their converted string through a StringReader.
        Object stream = stream(i, 4);
        if (stream != null) {
            return (Reader) stream;
        }
        String value = getString(i);
        return value == null ? null : new StringReader(value);
    }

    public Object getObject(int i) throws SQLException {
        get(i);
        return get(i, statement.getColumnType(i));
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        // The type map is not consulted; the value is converted by column type as in
        // getObject(int).
        return getObject(i);
    }

    public <T> T getObject(int i, Class<T> type) throws SQLException {
        // Class.cast throws ClassCastException when the converted value is not of the requested
        // class; a null value passes through.
        return type.cast(getObject(i));
    }

    public String getNString(int i) throws SQLException {
        return getString(i);
    }

    public Reader getNCharacterStream(int i) throws SQLException {
        return getCharacterStream(i);
    }

    public Ref getRef(int i) throws SQLException {
        // These types have no mapping here and throw notSupported.
        throw notSupported();
    }

    public Blob getBlob(int i) throws SQLException {
        throw notSupported();
    }

    public Clob getClob(int i) throws SQLException {
        throw notSupported();
    }

    public Array getArray(int i) throws SQLException {
        throw notSupported();
    }

    public URL getURL(int i) throws SQLException {
        throw notSupported();
    }

    public RowId getRowId(int i) throws SQLException {
        throw notSupported();
    }

    public NClob getNClob(int i) throws SQLException {
        throw notSupported();
    }

    public SQLXML getSQLXML(int i) throws SQLException {
        throw notSupported();
    }

    // Getters by label

    public String getString(String label) throws SQLException {
        // Each label variant resolves the column with findColumn and delegates, so an unknown
        // label throws S0022 before any value is read.
        return getString(findColumn(label));
    }

    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    public byte getByte(String label) throws SQLException {
        return getByte(findColumn(label));
    }

    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }

    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    @Deprecated
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException {
        return getBigDecimal(findColumn(label), scale);
    }

    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }

    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }

    public Date getDate(String label, Calendar cal) throws SQLException {
        return getDate(findColumn(label), cal);
    }

    public Time getTime(String label, Calendar cal) throws SQLException {
        return getTime(findColumn(label), cal);
    }

    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(label), cal);
    }

    public InputStream getAsciiStream(String label) throws SQLException {
        return getAsciiStream(findColumn(label));
    }

    @Deprecated
    public InputStream getUnicodeStream(String label) throws SQLException {
        return getUnicodeStream(findColumn(label));
    }

    public InputStream getBinaryStream(String label) throws SQLException {
        return getBinaryStream(findColumn(label));
    }

    public Reader getCharacterStream(String label) throws SQLException {
        return getCharacterStream(findColumn(label));
    }

    /** "**QuickStatement**" answers the connection's QuickStatement, for connections of another class. */
    public Object getObject(String label) throws SQLException {
        // Checked before findColumn, so this label needs no matching column.
        if (label.equals("**QuickStatement**")) {
            return statement.connection.createQuickStatement();
        }
        return getObject(findColumn(label));
    }

    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(label), map);
    }

    public <T> T getObject(String label, Class<T> type) throws SQLException {
        return getObject(findColumn(label), type);
    }

    public String getNString(String label) throws SQLException {
        return getNString(findColumn(label));
    }

    public Reader getNCharacterStream(String label) throws SQLException {
        return getNCharacterStream(findColumn(label));
    }

    public Ref getRef(String label) throws SQLException {
        return getRef(findColumn(label));
    }

    public Blob getBlob(String label) throws SQLException {
        return getBlob(findColumn(label));
    }

    public Clob getClob(String label) throws SQLException {
        return getClob(findColumn(label));
    }

    public Array getArray(String label) throws SQLException {
        return getArray(findColumn(label));
    }

    public URL getURL(String label) throws SQLException {
        return getURL(findColumn(label));
    }

    public RowId getRowId(String label) throws SQLException {
        return getRowId(findColumn(label));
    }

    public NClob getNClob(String label) throws SQLException {
        return getNClob(findColumn(label));
    }

    public SQLXML getSQLXML(String label) throws SQLException {
        return getSQLXML(findColumn(label));
    }

    // Position

    public boolean isBeforeFirst() throws SQLException {
        checkOpen();
        // Needs an open result with columns and no row read yet, and may send a FETCH_DATA request
        // to learn whether a first row exists.
        return row == null && rowNumber == 0 && !columns.isEmpty() && fetch();
    }

    public boolean isAfterLast() throws SQLException {
        checkOpen();
        return afterLast;
    }

    public boolean isFirst() throws SQLException {
        checkOpen();
        return row != null && rowNumber == 1;
    }

    public boolean isLast() throws SQLException {
        checkOpen();
        // With a current row, the row is last when fetch finds nothing more, which can mean asking
        // the server for another chunk.
        return row != null && !fetch();
    }

    public void beforeFirst() throws SQLException {
        // Every move other than next throws, since rows are not kept once read.
        throw forwardOnly();
    }

    public void afterLast() throws SQLException {
        throw forwardOnly();
    }

    public boolean first() throws SQLException {
        throw forwardOnly();
    }

    public boolean last() throws SQLException {
        throw forwardOnly();
    }

    public int getRow() throws SQLException {
        checkOpen();
        // Returns 0 whenever there is no current row, including after the end.
        return row == null ? 0 : rowNumber;
    }

    public boolean absolute(int rows) throws SQLException {
        throw forwardOnly();
    }

    public boolean relative(int rows) throws SQLException {
        throw forwardOnly();
    }

    public boolean previous() throws SQLException {
        throw forwardOnly();
    }

    public void setFetchDirection(int direction) throws SQLException {
        // The direction is not stored, since forward is the only one accepted.
        if (direction != FETCH_FORWARD) {
            throw new SQLException("Unsupported fetch direction", "IM001");
        }
    }

    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException {
        // Zero is accepted; only a negative size throws S1000.
        if (rows < 0) {
            throw new SQLException("Invalid number of rows specified: " + rows, "S1000");
        }
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    // Changes

    public boolean rowUpdated() throws SQLException {
        // No row can change through this result set, so these always report false.
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    public void insertRow() throws SQLException {
        // Inserting, updating, deleting or refreshing rows throws S1000, because the result set is
        // read-only.
        throw readOnly();
    }

    public void updateRow() throws SQLException {
        throw readOnly();
    }

    public void deleteRow() throws SQLException {
        throw readOnly();
    }

    public void refreshRow() throws SQLException {
        throw readOnly();
    }

    public void cancelRowUpdates() throws SQLException {
        throw readOnly();
    }

    public void moveToInsertRow() throws SQLException {
        throw readOnly();
    }

    public void moveToCurrentRow() throws SQLException {
        throw readOnly();
    }

    public void updateNull(int i) throws SQLException {
        update(i, null);
    }

    public void updateBoolean(int i, boolean x) throws SQLException {
        update(i, x);
    }

    public void updateByte(int i, byte x) throws SQLException {
        update(i, x);
    }

    public void updateShort(int i, short x) throws SQLException {
        update(i, x);
    }

    public void updateInt(int i, int x) throws SQLException {
        update(i, x);
    }

    public void updateLong(int i, long x) throws SQLException {
        update(i, x);
    }

    public void updateFloat(int i, float x) throws SQLException {
        update(i, x);
    }

    public void updateDouble(int i, double x) throws SQLException {
        update(i, x);
    }

    public void updateBigDecimal(int i, BigDecimal x) throws SQLException {
        update(i, x);
    }

    public void updateString(int i, String x) throws SQLException {
        update(i, x);
    }

    public void updateBytes(int i, byte[] x) throws SQLException {
        update(i, x);
    }

    public void updateDate(int i, Date x) throws SQLException {
        update(i, x);
    }

    public void updateTime(int i, Time x) throws SQLException {
        update(i, x);
    }

    public void updateTimestamp(int i, Timestamp x) throws SQLException {
        update(i, x);
    }

    public void updateAsciiStream(int i, InputStream x, int length) throws SQLException {
        // Kinds 0, 1 and 4 for ASCII, binary and character data match the kinds stream() uses for
        // reading.
        update(i, new CacheStatement.StreamWrapper(x, 0, length));
    }

    public void updateBinaryStream(int i, InputStream x, int length) throws SQLException {
        update(i, new CacheStatement.StreamWrapper(x, 1, length));
    }

    public void updateCharacterStream(int i, Reader x, int length) throws SQLException {
        update(i, new CacheStatement.StreamWrapper(x, 4, length));
    }

    public void updateAsciiStream(int i, InputStream x, long length) throws SQLException {
        // The long length is narrowed with an int cast before the int overload runs.
        updateAsciiStream(i, x, (int) length);
    }

    public void updateBinaryStream(int i, InputStream x, long length) throws SQLException {
        updateBinaryStream(i, x, (int) length);
    }

    public void updateCharacterStream(int i, Reader x, long length) throws SQLException {
        updateCharacterStream(i, x, (int) length);
    }

    public void updateAsciiStream(int i, InputStream x) throws SQLException {
        // No length is known, so -1 is passed, the same length get(int, int) gives
        // FakeStream.sendStream.
        updateAsciiStream(i, x, -1);
    }

    public void updateBinaryStream(int i, InputStream x) throws SQLException {
        updateBinaryStream(i, x, -1);
    }

    public void updateCharacterStream(int i, Reader x) throws SQLException {
        updateCharacterStream(i, x, -1);
    }

    public void updateNCharacterStream(int i, Reader x, long length) throws SQLException {
        updateCharacterStream(i, x, length);
    }

    public void updateNCharacterStream(int i, Reader x) throws SQLException {
        updateCharacterStream(i, x);
    }

    public void updateObject(int i, Object x, int scaleOrLength) throws SQLException {
        update(i, x);
    }

    public void updateObject(int i, Object x) throws SQLException {
        update(i, x);
    }

    public void updateNString(int i, String x) throws SQLException {
        update(i, x);
    }

    public void updateRef(int i, Ref x) throws SQLException {
        // Ref, Blob, Clob, NClob, Array, RowId and SQLXML objects throw notSupported rather than
        // reaching update.
        throw notSupported();
    }

    public void updateBlob(int i, Blob x) throws SQLException {
        throw notSupported();
    }

    public void updateBlob(int i, InputStream x, long length) throws SQLException {
        // A Blob given as a stream is handled as a binary stream update.
        updateBinaryStream(i, x, length);
    }

    public void updateBlob(int i, InputStream x) throws SQLException {
        updateBinaryStream(i, x);
    }

    public void updateClob(int i, Clob x) throws SQLException {
        throw notSupported();
    }

    public void updateClob(int i, Reader x, long length) throws SQLException {
        updateCharacterStream(i, x, length);
    }

    public void updateClob(int i, Reader x) throws SQLException {
        updateCharacterStream(i, x);
    }

    public void updateNClob(int i, NClob x) throws SQLException {
        throw notSupported();
    }

    public void updateNClob(int i, Reader x, long length) throws SQLException {
        updateCharacterStream(i, x, length);
    }

    public void updateNClob(int i, Reader x) throws SQLException {
        updateCharacterStream(i, x);
    }

    public void updateArray(int i, Array x) throws SQLException {
        throw notSupported();
    }

    public void updateRowId(int i, RowId x) throws SQLException {
        throw notSupported();
    }

    public void updateSQLXML(int i, SQLXML x) throws SQLException {
        throw notSupported();
    }

    /**
     * Label variants resolve the column first, so an unknown label throws S0022 rather than the
     * read-only error.
     */
    public void updateNull(String label) throws SQLException {
        updateNull(findColumn(label));
    }

    public void updateBoolean(String label, boolean x) throws SQLException {
        updateBoolean(findColumn(label), x);
    }

    public void updateByte(String label, byte x) throws SQLException {
        updateByte(findColumn(label), x);
    }

    public void updateShort(String label, short x) throws SQLException {
        updateShort(findColumn(label), x);
    }

    public void updateInt(String label, int x) throws SQLException {
        updateInt(findColumn(label), x);
    }

    public void updateLong(String label, long x) throws SQLException {
        updateLong(findColumn(label), x);
    }

    public void updateFloat(String label, float x) throws SQLException {
        updateFloat(findColumn(label), x);
    }

    public void updateDouble(String label, double x) throws SQLException {
        updateDouble(findColumn(label), x);
    }

    public void updateBigDecimal(String label, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(label), x);
    }

    public void updateString(String label, String x) throws SQLException {
        updateString(findColumn(label), x);
    }

    public void updateBytes(String label, byte[] x) throws SQLException {
        updateBytes(findColumn(label), x);
    }

    public void updateDate(String label, Date x) throws SQLException {
        updateDate(findColumn(label), x);
    }

    public void updateTime(String label, Time x) throws SQLException {
        updateTime(findColumn(label), x);
    }

    public void updateTimestamp(String label, Timestamp x) throws SQLException {
        updateTimestamp(findColumn(label), x);
    }

    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException {
        updateAsciiStream(findColumn(label), x, length);
    }

    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException {
        updateBinaryStream(findColumn(label), x, length);
    }

    public void updateCharacterStream(String label, Reader x, int length) throws SQLException {
        updateCharacterStream(findColumn(label), x, length);
    }

    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException {
        updateAsciiStream(findColumn(label), x, length);
    }

    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(label), x, length);
    }

    public void updateCharacterStream(String label, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(label), x, length);
    }

    public void updateAsciiStream(String label, InputStream x) throws SQLException {
        updateAsciiStream(findColumn(label), x);
    }

    public void updateBinaryStream(String label, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(label), x);
    }

    public void updateCharacterStream(String label, Reader x) throws SQLException {
        updateCharacterStream(findColumn(label), x);
    }

    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException {
        updateNCharacterStream(findColumn(label), x, length);
    }

    public void updateNCharacterStream(String label, Reader x) throws SQLException {
        updateNCharacterStream(findColumn(label), x);
    }

    public void updateObject(String label, Object x, int scaleOrLength) throws SQLException {
        updateObject(findColumn(label), x, scaleOrLength);
    }

    public void updateObject(String label, Object x) throws SQLException {
        updateObject(findColumn(label), x);
    }

    public void updateNString(String label, String x) throws SQLException {
        updateNString(findColumn(label), x);
    }

    public void updateRef(String label, Ref x) throws SQLException {
        updateRef(findColumn(label), x);
    }

    public void updateBlob(String label, Blob x) throws SQLException {
        updateBlob(findColumn(label), x);
    }

    public void updateBlob(String label, InputStream x, long length) throws SQLException {
        updateBlob(findColumn(label), x, length);
    }

    public void updateBlob(String label, InputStream x) throws SQLException {
        updateBlob(findColumn(label), x);
    }

    public void updateClob(String label, Clob x) throws SQLException {
        updateClob(findColumn(label), x);
    }

    public void updateClob(String label, Reader x, long length) throws SQLException {
        updateClob(findColumn(label), x, length);
    }

    public void updateClob(String label, Reader x) throws SQLException {
        updateClob(findColumn(label), x);
    }

    public void updateNClob(String label, NClob x) throws SQLException {
        updateNClob(findColumn(label), x);
    }

    public void updateNClob(String label, Reader x, long length) throws SQLException {
        updateNClob(findColumn(label), x, length);
    }

    public void updateNClob(String label, Reader x) throws SQLException {
        updateNClob(findColumn(label), x);
    }

    public void updateArray(String label, Array x) throws SQLException {
        updateArray(findColumn(label), x);
    }

    public void updateRowId(String label, RowId x) throws SQLException {
        updateRowId(findColumn(label), x);
    }

    public void updateSQLXML(String label, SQLXML x) throws SQLException {
        updateSQLXML(findColumn(label), x);
    }

    // The rest

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Metadata is built anew on each call from the statement and the column count.
        return new CacheResultSetMetaData(statement, columns.size());
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
        // no warnings are kept
    }

    public String getCursorName() throws SQLException {
        throw notSupported();
    }

    public int getHoldability() throws SQLException {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public void close() throws SQLException {
        // A second close does nothing; the first drops the current row and calls the connection's
        // markAsNotBeingExecuted with the statement's cursor number and the statement.
        if (!closed) {
            closed = true;
            row = null;
            statement.connection.markAsNotBeingExecuted(statement.serverCursorNumber, statement);
        }
    }
}
